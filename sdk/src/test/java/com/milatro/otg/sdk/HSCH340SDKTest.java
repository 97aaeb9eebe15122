/*
 * Drives HSCH340SDK against reply files. Each test writes its lines with Card.onReader, opens an
 * SDK with init(115200), and checks the return codes and decoded fields. open keeps the newest SDK
 * in sdk, so a test can load several readers in turn and tearDown closes the last one. present
 * puts the find, select and UID replies before a test's own lines. Two tests subclass the SDK to
 * alter readData: one flips a bit in the reply, the other caps each read at 8 bytes.
 */
package com.milatro.otg.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HSCH340SDKTest {
	/**
	 * A well-formed SAM reply, which GetSAM formats as the dash-separated ID the first test
	 * expects.
	 */
	private static final String SAM = "12FF 0000900500010009B8320140E2010015030000";
	private final String dir = System.getProperty("java.io.tmpdir");
	private HSCH340SDK sdk;

	private HSCH340SDK open(String... lines) throws Exception {
		Card.onReader(lines);
		sdk = new HSCH340SDK(RuntimeEnvironment.getApplication(), dir);
		assertEquals(0, sdk.init(115200));
		return sdk;
	}

	private static String[] present(String... lines) {
		// Copies PRESENT and appends the given lines after it, so the card is found and selected
		// before the read reply.
		String[] all = Arrays.copyOf(Card.PRESENT, Card.PRESENT.length + lines.length);
		System.arraycopy(lines, 0, all, Card.PRESENT.length, lines.length);
		return all;
	}

	@After
	public void tearDown() {
		if (sdk != null)
			sdk.close();
		System.clearProperty("reader.replies");
	}

	@Test
	public void initOpensTheUsbReaderAndCloseReleasesIt() throws Exception {
		// Without a reply file, init fails with 1.
		assertEquals(1, new HSCH340SDK(RuntimeEnvironment.getApplication(), dir).init(115200));
		open(SAM);
		// A second init on a reader that is already open still answers 0.
		assertEquals(0, sdk.init(115200));
		assertEquals(0, sdk.close());
		// After close, GetSAM gives "" until init opens the reader again.
		assertEquals("", sdk.GetSAM());
		assertEquals(0, sdk.init(115200));
		assertEquals("05.01-0020101129-0000123456-0000000789", sdk.GetSAM());
	}

	@Test
	public void getSamFormatsTheIdAndAnswersEmptyOnABadStatusOrBadChecksum() throws Exception {
		// The ID fields print as unsigned numbers, so this all-FF field shows as 4294967295 and
		// not -1.
		assertEquals("05.01-0020101129-4294967295-0000000000",
				open("12FF 0000900500010009B83201FFFFFFFF00000000").GetSAM());
		// This reply differs from SAM only in the status byte, 91 instead of 90, and GetSAM
		// answers empty.
		assertEquals("", open("12FF 0000910500010009B8320140E2010015030000").GetSAM());
		Card.onReader(SAM);
		sdk = new HSCH340SDK(RuntimeEnvironment.getApplication(), dir) {
			@Override
			protected int readData(byte[] buf, int len) throws Exception {
				int count = super.readData(buf, len);
				// Flips the low bit of the second-to-last byte in any reply longer than 20 bytes,
				// which breaks the checksum without changing the length.
				if (count > 20)
					buf[count - 2] ^= 1;
				return count;
			}
		};
		sdk.init(115200);
		assertEquals("", sdk.GetSAM());
	}

	@Test
	public void authenticateFindsAndSelectsTheCard() throws Exception {
		// Without init, Authenticate answers 3, as Read_Card does below.
		assertEquals(3, new HSCH340SDK(RuntimeEnvironment.getApplication(), dir).Authenticate(100));
		assertEquals(0, open(Card.PRESENT).Authenticate(500));
		// A search that finds no card gives 2; NotAuthenticate still answers 0 afterwards.
		assertEquals(2, open("2001 000080").Authenticate(500));
		assertEquals(0, sdk.NotAuthenticate(500));
		// A card that is found but fails selection gives 1.
		assertEquals(1, open("2001 00009F", "2002 000041").Authenticate(500));
	}

	@Test
	public void readCardFillsAResidentCard() throws Exception {
		// The offsets are byte positions in the 256-byte text, which Card.read halves to get
		// character positions. For example, 30 is character 15, the sex, and 32 is character 16,
		// the start of the nation code 01.
		open(present(Card.read(Card.PHOTO, 0, "张三", 30, "1", 32, "01", 36, "19900101", 52, "北京市东城区示例路1号",
				122, "110101199001011234", 158, "北京市公安局东城分局", 188, "20200101", 204, "长期")));
		HSIDCardInfo ic = new HSIDCardInfo();
		assertEquals(0, sdk.Authenticate(500));
		assertEquals(0, sdk.Read_Card(ic, 1000));
		// The resident layout's mark is a space, which trim turns into an empty certType.
		assertEquals("", ic.getcertType());
		assertEquals("张三", ic.getPeopleName());
		assertEquals("男", ic.getSex());
		assertEquals("汉", ic.getPeople());
		assertEquals("19900101", ic.getBirthDay());
		assertEquals("北京市东城区示例路1号", ic.getAddr());
		assertEquals("110101199001011234", ic.getIDCard());
		assertEquals("北京市公安局东城分局", ic.getDepartment());
		assertEquals("20200101", ic.getStrartDate());
		assertEquals("长期", ic.getEndDate());
		assertEquals("0102030405060708", ic.getUID());
		// The 1024-byte photo comes through unchanged after the text.
		assertEquals(1024, ic.getwltdata().length);
		assertEquals(0x5A, ic.getwltdata()[1023]);
	}

	@Test
	public void readCardDecodesEachLayoutByItsMark() throws Exception {
		open(present(Card.read(Card.PHOTO, 0, "李四", 30, "2", 52, "香港特别行政区", 122, "810000199001011234", 188,
				"20200101", 204, "20250101", 220, "H12345678", 238, "01", 248, "J")));
		HSIDCardInfo ic = new HSIDCardInfo();
		assertEquals(0, sdk.Read_Card(ic, 1000));
		assertEquals("J", ic.getcertType());
		assertEquals("女", ic.getSex());
		assertEquals("", ic.getPeople());
		assertEquals("H12345678", ic.getPassCheckID());
		assertEquals("01", ic.getissuesNum());
		assertEquals("810000199001011234", ic.getIDCard());

		open(present(Card.read(Card.PHOTO, 0, "SMITH JOHN", 120, "9", 122, "USA110090010101", 152, "USA", 158, "史密斯",
				188, "20200101", 204, "20300101", 220, "19900101", 236, "01", 240, "1100", 248, "I")));
		ic = new HSIDCardInfo();
		assertEquals(0, sdk.Read_Card(ic, 1000));
		assertEquals("I", ic.getcertType());
		assertEquals("SMITH JOHN", ic.getPeopleName());
		assertEquals("未说明", ic.getSex());
		assertEquals("USA110090010101", ic.getIDCard());
		assertEquals("USA", ic.getstrNationCode());
		assertEquals("史密斯", ic.getstrChineseName());
		assertEquals("19900101", ic.getBirthDay());
		assertEquals("01", ic.getstrCertVer());
		assertEquals("1100", ic.getDepartment());
		assertEquals("20300101", ic.getEndDate());
		assertEquals("", ic.getAddr());

		// Sex 0 and nation code 98 map to names outside the 56 listed nations.
		open(present(Card.read(Card.PHOTO, 0, "王五", 30, "0", 32, "98")));
		ic = new HSIDCardInfo();
		assertEquals(0, sdk.Read_Card(ic, 1000));
		assertEquals("未知", ic.getSex());
		assertEquals("外国血统中国籍人士", ic.getPeople());

		// An unknown mark keeps only certType; the name written at offset 0 is never read.
		open(present(Card.read(Card.PHOTO, 0, "赵六", 248, "Y")));
		ic = new HSIDCardInfo();
		assertEquals(0, sdk.Read_Card(ic, 1000));
		assertEquals("Y", ic.getcertType());
		assertEquals("", ic.getPeopleName());
	}

	@Test
	public void readCardReportsItsErrors() throws Exception {
		assertEquals(3, new HSCH340SDK(RuntimeEnvironment.getApplication(), dir).Read_Card(new HSIDCardInfo(), 100));
		// A read reply with a status other than 90 gives 6.
		assertEquals(6, open("3010 000041").Read_Card(new HSIDCardInfo(), 500));
		assertEquals(-1, open(SAM).Read_Card(new HSIDCardInfo(), 200));
		HSIDCardInfo ic = new HSIDCardInfo();
		// Without the find and select replies the read still succeeds, and a UID reply shorter
		// than 8 bytes leaves UID empty.
		assertEquals(0, open(Card.read(Card.PHOTO, 0, "张三"), "2005 00009001020304").Read_Card(ic, 500));
		assertEquals("张三", ic.getPeopleName());
		assertEquals("", ic.getUID());
	}

	@Test
	public void unpackDecodesThePhotoToABmpAndToRgb() throws Exception {
		sdk = new HSCH340SDK(RuntimeEnvironment.getApplication(), dir);
		byte[] wlt = new byte[1024];
		Arrays.fill(wlt, (byte) 0x5A);
		File file = new File(dir, "zp-test.bmp");
		byte[] bmp = new byte[38862];
		// unpack returns 1, fills the buffer with a BMP starting B M, and writes the same bytes to
		// the file.
		assertEquals(1, sdk.unpack(wlt, bmp, file.getPath()));
		assertEquals(38862, file.length());
		assertEquals('B', bmp[0]);
		assertEquals('M', bmp[1]);
		char[] rgb = new char[102 * 126 * 3];
		assertEquals(1, sdk.Unpack(wlt, rgb));
		// Unpack hands back pixels in R, G, B order after PersonInfoPic swaps the decoder's B, G,
		// R order.
		assertArrayEquals(new char[] { 0x30, 0x80, 0xC0 }, Arrays.copyOf(rgb, 3));
		// A photo of zeros and a 10-byte photo both give a negative code.
		assertTrue(sdk.Unpack(new byte[1024], rgb) < 0);
		assertTrue(sdk.unpack(new byte[10], bmp, file.getPath()) < 0);
		file.delete();
	}

	@Test
	public void m1CardRequestAuthReadWriteAndValue() throws Exception {
		byte[] key = { -1, -1, -1, -1, -1, -1 };
		open("006100 0000900A0B0C0D0400", "00620001020304 04 FFFFFFFFFFFF".replace(" ", "") + " 0000900A0B0C0D",
				"0063 0000900A0B0C0D" + "11".repeat(16), "0064 0000900A0B0C0D01020304");
		byte[] snr = new byte[4], type = new byte[2], data = new byte[16];
		assertEquals(0, sdk.M1_Request((byte) 0, snr, type));
		assertArrayEquals(new byte[] { 10, 11, 12, 13 }, snr);
		assertArrayEquals(new byte[] { 4, 0 }, type);
		assertEquals(0, sdk.M1_Auth((byte) 0, new byte[] { 1, 2, 3, 4 }, (byte) 4, key));
		assertEquals(0, sdk.M1_Read((byte) 0, snr, (byte) 4, key, data));
		assertEquals(0x11, data[15]);
		assertEquals(0, sdk.M1_Write((byte) 0, snr, (byte) 4, key, data));
		byte[] value = new byte[4];
		assertEquals(0, sdk.M1_Vaule((byte) 0, snr, (byte) 4, key, (byte) 5, value));
		assertArrayEquals(new byte[] { 11, 12, 13, 1 }, value);

		// The reply comes in 8-byte pieces, as over USB.
		sdk.close();
		sdk = new HSCH340SDK(RuntimeEnvironment.getApplication(), dir) {
			@Override
			protected int readData(byte[] buf, int len) throws Exception {
				// Each readData returns at most 8 bytes, so M1_Read has to gather its reply over
				// several calls to fill all 16 data bytes.
				return super.readData(buf, Math.min(len, 8));
			}
		};
		sdk.init(115200);
		data = new byte[16];
		assertEquals(0, sdk.M1_Read((byte) 0, snr, (byte) 4, key, data));
		assertEquals(0x11, data[15]);

		// Failing replies: M1_Request answers 1, M1_Read 4, and M1_Write, which has no reply line
		// at all, 2.
		open("0061 0000F1", "0063 00009000000000");
		assertEquals(1, sdk.M1_Request((byte) 1, snr, type));
		assertEquals(4, sdk.M1_Read((byte) 0, snr, (byte) 4, key, data));
		assertEquals(2, sdk.M1_Write((byte) 0, snr, (byte) 4, key, data));
	}

	@Test
	public void nfcFindsTheCardAndSendsAnApdu() throws Exception {
		open("0051 000090AABBCCDD0400", "005200A4 000090" + "42".repeat(197), "005200B2 00009090");
		byte[] snr = new byte[4], atqa = new byte[2], reply = new byte[1024];
		assertEquals(0, sdk.NFC_Find(snr, atqa));
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD }, snr);
		assertArrayEquals(new byte[] { 4, 0 }, atqa);
		// NFC_Read returns the reply length and copies the reply in full, status included: 3 bytes
		// plus 197, with 0x90 at index 2.
		assertEquals(200, sdk.NFC_Read(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00 }, 4, reply));
		assertEquals((byte) 0x90, reply[2]);
		assertEquals(0x42, reply[199]);
		assertEquals(4, sdk.NFC_Read(new byte[] { 0x00, (byte) 0xB2 }, 2, reply));

		open("0051 000090AABB");
		// A truncated find reply gives 2, and NFC_Read after a failed find gives -1.
		assertEquals(2, sdk.NFC_Find(snr, atqa));
		assertEquals(-1, sdk.NFC_Read(new byte[] { 0x00 }, 1, reply));
	}

	@Test
	public void getFisCardIdReadsTheBankCardNumberAndExpiry() throws Exception {
		String selected = " 0000906F0A840E315041592E";
		open("0051 000090AABBCCDD0400", "00521300A404" + selected, "00520500B2010C" + selected,
				"00520D00A404" + selected, "00520500B2 0000906A83",
				"00520500B20114 00009070125A0862220212345678905F2403251231");
		byte[] number = new byte[39], expiry = new byte[3], length = new byte[1];
		assertEquals(0, sdk.GetFisCardID(number, expiry, length));
		// length receives the number of card-number bytes, 8 here; number and expiry hold the
		// bytes as the last reply carries them.
		assertEquals(8, length[0]);
		assertArrayEquals(new byte[] { 0x62, 0x22, 0x02, 0x12, 0x34, 0x56, 0x78, (byte) 0x90 }, Arrays.copyOf(number, 8));
		assertArrayEquals(new byte[] { 0x25, 0x12, 0x31 }, expiry);

		open("0051 000090AABBCCDD0400", "00521300A404 0000906A82");
		// A failed first select makes the whole call answer -1.
		assertEquals(-1, sdk.GetFisCardID(number, expiry, length));
	}
}
