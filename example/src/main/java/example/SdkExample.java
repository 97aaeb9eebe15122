/*
 * Runs the reader library's read sequence once under Robolectric and prints each step's return
 * code: open the USB reader at 115200 baud, query the SAM, find and select the card, read it into
 * an HSIDCardInfo, decode its photo to a BMP and close. unpack works on the photo bytes that
 * Read_Card stored in the info object, so it has to come after the read. main runs the single test
 * through JUnitCore, so the class also works as a plain program.
 */
package example;

import android.content.Context;

import com.milatro.otg.sdk.HSCH340SDK;
import com.milatro.otg.sdk.HSIDCardInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library example: HSCH340SDK on the USB reader that -Dreader.replies puts a card on. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(SdkExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 only when the test passed, so a script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The temp directory is both the SDK's working path and where zp.bmp is written.
        File dir = new File(System.getProperty("java.io.tmpdir"));
        HSCH340SDK sdk = new HSCH340SDK(context, dir.getPath());
        System.out.println("init(115200) = " + sdk.init(115200));
        System.out.println("GetSAM() = " + sdk.GetSAM());
        System.out.println("Authenticate(1000) = " + sdk.Authenticate(1000));
        HSIDCardInfo ic = new HSIDCardInfo();
        System.out.println("Read_Card() = " + sdk.Read_Card(ic, 2000));
        System.out.println("  certType " + ic.getcertType() + "\n  PeopleName " + ic.getPeopleName()
                + "\n  Sex " + ic.getSex() + "\n  People " + ic.getPeople() + "\n  BirthDay " + ic.getBirthDay()
                + "\n  Addr " + ic.getAddr() + "\n  IDCard " + ic.getIDCard() + "\n  Department " + ic.getDepartment()
                + "\n  StrartDate " + ic.getStrartDate() + "\n  EndDate " + ic.getEndDate() + "\n  UID " + ic.getUID()
                + "\n  PassCheckID " + ic.getPassCheckID() + "\n  issuesNum " + ic.getissuesNum()
                + "\n  strNationCode " + ic.getstrNationCode() + "\n  strChineseName " + ic.getstrChineseName()
                + "\n  strCertVer " + ic.getstrCertVer());
        File bmp = new File(dir, "zp.bmp");
        // 38862 bytes is the BMP size the tests check for the written file; unpack fills this
        // buffer and also writes the file at bmp's path.
        System.out.println("unpack() = " + sdk.unpack(ic.getwltdata(), new byte[38862], bmp.getPath()));
        System.out.println("  " + bmp + " " + bmp.length() + " bytes");
        System.out.println("close() = " + sdk.close());
    }
}
