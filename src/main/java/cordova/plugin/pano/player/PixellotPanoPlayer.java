/*
 * Reads ten string arguments from the JavaScript call and, for the "openPano" action, starts
 * SurfaceActivity on the UI thread with those values as intent extras. It returns true for that
 * action and false for any other.
 */
package cordova.plugin.pano.player;

import android.content.Context;
import android.content.Intent;

import com.norrotra.binghamtondevils.SurfaceActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PixellotPanoPlayer extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
      // All ten arguments are read before the action is checked, so a call with fewer than ten
      // elements throws JSONException whatever the action.
      final String ApiUrl = args.getString(0);
      final String ProductId = args.getString(1);
      final String ApiKey = args.getString(2);
	    final String AppId = args.getString(3);
      final String AppKey = args.getString(4);
	    final String GameId = args.getString(5);
	    final String HomeStream = args.getString(6);
      final String AwayStream = args.getString(7);
	    final String PanoStream = args.getString(8);
      final String FrenchStream = args.getString(9);
  

	    if (action.equals("openPano")) {
        // The launch is posted to the UI thread, and execute returns true at once without using
        // callbackContext, so the JavaScript side gets no result callback.
        cordova.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
              //call activity
            Context context = cordova.getActivity().getApplicationContext();
            Intent intent = new Intent(context, SurfaceActivity.class);
            // Each value is stored under a key matching its variable name, such as the first
            // argument under "ApiUrl".
            intent.putExtra("ApiUrl", ApiUrl);
            intent.putExtra("ProductId", ProductId);
            intent.putExtra("ApiKey", ApiKey);
	          intent.putExtra("AppId", AppId);
            intent.putExtra("AppKey", AppKey);
	          intent.putExtra("GameId",GameId);
	          intent.putExtra("HomeStream", HomeStream);
            intent.putExtra("AwayStream", AwayStream);
	          intent.putExtra("PanoStream", PanoStream);
            intent.putExtra("FrenchStream", FrenchStream);
            cordova.getActivity().startActivity(intent);  
          }
        });
    
        return true;
      }

      // Returning false tells Cordova the action is not handled.
      return false;
    }
}
