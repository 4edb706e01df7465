/*
 * Streams MIDI device status changes to a page callback held open, and answers one-off connection
 * status queries. "start" stores the callback, registers a receiver for ZWWY_MIDIDEV_LISTENER
 * broadcasts and replies NO_RESULT with keep-callback set. Each broadcast becomes a JSON object
 * with command, device_id and device_name, sent as OK on that callback. "stop" unregisters, closes
 * the callback with an empty object and clears it. "get_status" answers on its own callback, so it
 * works whether or not a listener is running.
 */
package plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.pridatia.android.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class plugin_listen_midistatus extends CordovaPlugin {
   private static final String LOG_TAG = "MIDIStatusListener";
   private static final String MIDIDEV_LISTENER = "ZWWY_MIDIDEV_LISTENER";
   /**
    * Non-null while listening. It blocks a second start and gates every update sent to the page.
    */
   private CallbackContext midiStatusCallbackContext = null;
   /**
    * Created once and reused until a successful unregister sets it back to null.
    */
   BroadcastReceiver midiStatusReceiver = null;

   public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
      Log.i(LOG_TAG, action);
      if (action.equals("start")) {
         return register_listen_midistatus(callbackContext);
      }
      if (action.equals("stop")) {
         remove_listen_midistatus();
         // The empty object goes out with keepCallback false before the field is cleared, which
         // closes the page's listening callback.
         sendUpdate(new JSONObject(), false);
         this.midiStatusCallbackContext = null;
         callbackContext.success();
         return true;
      } else if (action.equals("get_status")) {
         // Uses the callback of this call rather than the stored listener callback, so status
         // queries never end the stream.
         return get_piano_status(callbackContext);
      } else {
         return false;
      }
   }

   private boolean register_listen_midistatus(CallbackContext callbackContext) {
      if (this.midiStatusCallbackContext != null) {
         // A repeated "start" is refused to its own caller; the existing callback stays open.
         callbackContext.error("钢琴连接事件监听已在运行中...");
      } else {
         this.midiStatusCallbackContext = callbackContext;
         IntentFilter intentFilter = new IntentFilter(MIDIDEV_LISTENER);
         // A receiver kept after a failed unregister is reused rather than registered a second
         // time.
         if (this.midiStatusReceiver == null) {
            this.midiStatusReceiver = new BroadcastReceiver() {
               public void onReceive(Context context, Intent intent) {
                  send_midistatus_info(intent);
               }
            };
            registerAppReceiver(this.midiStatusReceiver, intentFilter);
         }
         // Keep the callback open so every device status change can be delivered to it
         PluginResult pResult = new PluginResult(PluginResult.Status.NO_RESULT);
         pResult.setKeepCallback(true);
         callbackContext.sendPluginResult(pResult);
      }
      return true;
   }

   private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
      Context context = this.webView.getContext();
      // From API 33 the not-exported flag limits this receiver to broadcasts from this app or the
      // system.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         context.registerReceiver(receiver, intentFilter);
      }
   }

   private void remove_listen_midistatus() {
      if (this.midiStatusReceiver != null) {
         // On failure the receiver field stays set, so the next stop, reset or destroy retries the
         // unregister.
         try {
            this.webView.getContext().unregisterReceiver(this.midiStatusReceiver);
            this.midiStatusReceiver = null;
         } catch (Exception e) {
            Log.e(LOG_TAG, "解除监听时发生错误：" + e.getMessage(), e);
         }
      }
   }

   private void send_midistatus_info(Intent midiStatusIntent) {
      sendUpdate(get_midistatus_info(midiStatusIntent), true);
   }

   private JSONObject get_midistatus_info(Intent midiStatusIntent) {
      JSONObject obj = new JSONObject();
      try {
         // A missing DEVICE_ID becomes 0, and a missing string extra leaves its key out because
         // JSONObject.put removes null values.
         obj.put("command", midiStatusIntent.getStringExtra("COMMAND"));
         obj.put("device_id", midiStatusIntent.getIntExtra("DEVICE_ID", 0));
         obj.put("device_name", midiStatusIntent.getStringExtra("DEVICE_NAME"));
      } catch (Exception e) {
         Log.e(LOG_TAG, e.getMessage(), e);
      }
      return obj;
   }

   private void sendUpdate(JSONObject info, boolean keepCallback) {
      // Broadcasts arriving after stop or reset are dropped because the callback has been cleared.
      if (this.midiStatusCallbackContext != null) {
         PluginResult pResult = new PluginResult(PluginResult.Status.OK, info);
         pResult.setKeepCallback(keepCallback);
         this.midiStatusCallbackContext.sendPluginResult(pResult);
      }
   }

   private boolean get_piano_status(CallbackContext callbackContext) {
      Log.i("Get Piano Status", this.cordova.getActivity().toString());
      // The activity's connection status is sent as an OK result; this goes through the activity
      // cast, so it requires MainActivity.
      PluginResult pr = new PluginResult(PluginResult.Status.OK, ((MainActivity) this.cordova.getActivity()).getPianoConnectedStatus());
      callbackContext.sendPluginResult(pr);
      return true;
   }

   public void onDestroy() {
      // Unregisters only; the stored callback is not cleared.
      remove_listen_midistatus();
   }

   public void onReset() {
      remove_listen_midistatus();
      // Reset also clears the callback, so the next start is accepted.
      this.midiStatusCallbackContext = null;
   }

   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      // Ends the stored listening callback with an empty success.
      this.midiStatusCallbackContext.success("");
   }
}
