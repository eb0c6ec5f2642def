/*
 * Drives SSUserManager the way an app would: initialise it with an app key, check the device,
 * build a registration request, then feed it server replies made by serverReply and print every
 * answer. DeviceSetup.prepare runs before SSInit. Each fingerprint Reg and Auth is followed by
 * DeviceSetup.touch to finish the prompt, while Dereg gets none. One manager, activity and user
 * run through all the steps, so the PIN registration is kept beside the fingerprint one.
 */
import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import com.teltevio.stonepass.libstonepass_sdk.SSUserManager;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceSetup;

/**
 * The app's side, run under Robolectric by "mvn -Pexample test": a fingerprint Reg, Auth and
 * Dereg as the app's FIDO server asks for them, then a PIN registration and its local check.
 */
@RunWith(RobolectricTestRunner.class)
public class StonePassExample {
    /**
     * Prints every answer. The listener keeps no state, so one instance serves every call.
     */
    private final SSUserManager.SSFidoListener printer = new SSUserManager.SSFidoListener() {
        @Override
        public void authenticationFailed(int msgId, String errMsg) {
            System.out.println("  failed " + msgId + ": " + errMsg);
        }

        @Override
        public void authenticationSucceeded(String successMessage) {
            System.out.println("  success: " + successMessage);
        }
    };

    /**
     * What the server answers: one UAF request with a fresh challenge and the app's facet ID.
     */
    private static String serverReply(String op, String facetId) throws Exception {
        // The reply names the app's own facet ID as appID; FidoTest expects code 7 when appID is
        // another app's facet.
        JSONObject header = new JSONObject().put("upv", new JSONObject().put("major", 1).put("minor", 0)).put("op", op).put("appID", facetId);
        JSONObject request = new JSONObject().put("header", header).put("challenge", UUID.randomUUID().toString());

        // uafRequest is a JSON array turned into a string inside the outer object, so it is parsed
        // twice. FidoTest expects 255 when 1200 is swapped for 1500.
        return new JSONObject().put("statusCode", 1200).put("uafRequest", new JSONArray().put(request).toString()).toString();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        DeviceSetup.prepare(app);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SSUserManager manager = new SSUserManager();

        System.out.println("SSInit: " + manager.SSInit(app, null, "example-app-key"));
        System.out.println("SSCheckDevice: " + manager.SSCheckDevice());
        // The appID is passed empty here; requestMessagesNameOpUserAndApp shows it goes into the
        // request exactly as given.
        System.out.println("FIDOMakeRegReqMessage: " + manager.FIDOMakeRegReqMessage("alice", ""));

        // Computed from the running package's signing certificate, so the replies name this very
        // app.
        String facetId = Utils.getFacetId(app);

        for (String op : new String[]{"Reg", "Auth", "Dereg"}) {
            System.out.println("FINGERPRINT " + op + ":");

            // With cType and authType null the call goes the fingerprint way, as
            // fingerprintRegAuthDereg in FidoTest also shows.
            manager.setFidoListener(printer, activity, "alice", serverReply(op, facetId), null, null, true);

            if (!op.equals("Dereg")) {
                DeviceSetup.touch(app);
            }
        }

        // The PIN goes in as the Base64 of its digits, as the cType argument.
        String pin = Base64.encodeToString("2468".getBytes(), Base64.NO_WRAP);

        System.out.println("PINCODE Reg:");
        manager.setFidoListener(printer, activity, "alice", serverReply("Reg", facetId), pin, "PINCODE", false);

        System.out.println("PINCODE local check:");
        // Passing "PINCODE" as the message instead of a server reply asks for a local check
        // against the registered PIN; FidoTest expects statusCode 99 on a match and code 100 on a
        // mismatch.
        manager.setFidoListener(printer, activity, "alice", "PINCODE", pin, "PINCODE", false);
    }
}
