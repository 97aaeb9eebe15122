package com.milatro.otg.sdk;

import com.example.libdecodewlt.RAW2BMP;

import java.nio.charset.StandardCharsets;

public class Utility {
	// GB 3304 nation names for the codes 01 to 56.
	private static final String[] NATIONS = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
			"满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡",
			"纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
			"塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲",
			"门巴", "珞巴", "基诺" };

	/** Big-endian unsigned: {0x09, 0x0A} gives 2314. */
	public static int BYTE2INT(byte[] b, int offset, int len) {
		int value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (b[offset + i] & 0xff);
		}
		return value;
	}

	/**
	 * Decodes the 256-byte UTF-16LE card text by its type mark at byte 248: ' ' resident ID card,
	 * 'J' HK/Macau/Taiwan residence permit, 'I' foreign permanent resident card. Another mark is
	 * kept as certType and leaves the other fields empty. Offsets below count characters.
	 */
	public static void PersonInfoUtoG(byte[] text, HSIDCardInfo ic) {
		String s = new String(text, StandardCharsets.UTF_16LE);
		char mark = s.charAt(124);
		ic.certType = s.substring(124, 125).trim();
		if (mark == 'I') {
			ic.PeopleName = field(s, 0, 60);
			ic.Sex = sex(field(s, 60, 61));
			ic.IDCard = field(s, 61, 76);
			ic.strNationCode = field(s, 76, 79);
			ic.strChineseName = field(s, 79, 94);
			ic.StrartDate = field(s, 94, 102);
			ic.EndDate = field(s, 102, 110);
			ic.BirthDay = field(s, 110, 118);
			ic.strCertVer = field(s, 118, 120);
			ic.Department = field(s, 120, 124);
		} else if (mark == ' ' || mark == 'J') {
			ic.PeopleName = field(s, 0, 15);
			ic.Sex = sex(field(s, 15, 16));
			ic.BirthDay = field(s, 18, 26);
			ic.Addr = field(s, 26, 61);
			ic.IDCard = field(s, 61, 79);
			ic.Department = field(s, 79, 94);
			ic.StrartDate = field(s, 94, 102);
			ic.EndDate = field(s, 102, 110);
			if (mark == 'J') {
				ic.PassCheckID = field(s, 110, 119);
				ic.issuesNum = field(s, 119, 121);
			} else {
				ic.People = nation(field(s, 16, 18));
			}
		}
	}

	/** Decodes the photo and hands its pixels back as R, G, B in rgb; returns the decoder's code, 1 when decoded. */
	public static int PersonInfoPic(byte[] wlt, char[] rgb) {
		byte[] bgr = new byte[102 * 126 * 3];
		int result = RAW2BMP.HS_RAW2BMP(wlt, bgr, 602);
		if (result == 1) {
			for (int i = 0; i < bgr.length; i += 3) {
				rgb[i] = (char) (bgr[i + 2] & 0xff);
				rgb[i + 1] = (char) (bgr[i + 1] & 0xff);
				rgb[i + 2] = (char) (bgr[i] & 0xff);
			}
		}
		return result;
	}

	private static String field(String text, int from, int to) {
		return text.substring(from, to).trim();
	}

	private static String sex(String code) {
		switch (code) {
		case "0": return "未知";
		case "1": return "男";
		case "2": return "女";
		case "9": return "未说明";
		default: return code;
		}
	}

	/** The nation's name, or the code itself when it names none. */
	private static String nation(String code) {
		int n = code.matches("\\d+") ? Integer.parseInt(code) : -1;
		if (n >= 1 && n <= NATIONS.length) {
			return NATIONS[n - 1];
		}
		return n == 97 ? "其他" : n == 98 ? "外国血统中国籍人士" : code;
	}
}
