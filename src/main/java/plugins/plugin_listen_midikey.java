/*
 * Streams MIDI key events from app-local broadcasts to a page callback that stays open across
 * results. "start" stores the callback, registers one receiver for the ZWWY_MIDIKEY_LISTENER
 * action and replies NO_RESULT with keep-callback set. Each broadcast then becomes a JSON object
 * of command, device, cable, channel, note and velocity, sent as an OK result on that callback.
 * "stop" unregisters the receiver, sends a final empty object that closes the callback, and clears
 * it so that a new start is accepted. onReset drops both the receiver and the callback, while
 * onDestroy only unregisters.
 */
package plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class plugin_listen_midikey extends CordovaPlugin {
   private static final String LOG_TAG = "MIDIKeyListener";
   private static final String MIDIKEY_LISTENER = "ZWWY_MIDIKEY_LISTENER";
   /**
    * Non-null while a listener runs. Registration checks it to refuse a second start, and
    * sendUpdate sends only while it is set.
    */
   private CallbackContext midiKeyCallbackContext = null;
   /**
    * Null after a successful unregister, so the next start creates and registers a fresh receiver.
    */
   BroadcastReceiver midiKeyReceiver = null;

   public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
      Log.i(LOG_TAG, action);
      if (action.equals("start")) {
         return register_listen_midikey(callbackContext);
      }
      if (action.equals("stop")) {
         remove_listen_midikey();
         // Sent before the field is cleared and with keepCallback false, so the open callback gets
         // one last empty object and is then closed.
         sendUpdate(new JSONObject(), false);
         this.midiKeyCallbackContext = null;
         callbackContext.success();
         return true;
      } else {
         return false;
      }
   }

   private boolean register_listen_midikey(CallbackContext callbackContext) {
      // A second "start" is refused to its own caller; the registered callback stays open.
      if (this.midiKeyCallbackContext != null) {
         callbackContext.error("琴键事件监听已在运行中...");
      } else {
         this.midiKeyCallbackContext = callbackContext;
         IntentFilter intentFilter = new IntentFilter(MIDIKEY_LISTENER);
         // If an earlier unregister failed, the old receiver is still registered and is reused
         // without registering it twice.
         if (this.midiKeyReceiver == null) {
            this.midiKeyReceiver = new BroadcastReceiver() {
               public void onReceive(Context context, Intent intent) {
                  send_midikey_info(intent);
               }
            };
            registerAppReceiver(this.midiKeyReceiver, intentFilter);
         }
         // Keep the callback open so every key event can be delivered to it
         PluginResult pResult = new PluginResult(PluginResult.Status.NO_RESULT);
         pResult.setKeepCallback(true);
         callbackContext.sendPluginResult(pResult);
      }
      return true;
   }

   private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
      Context context = this.webView.getContext();
      // API 33 added the export flag. RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from
      // reaching this receiver.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         context.registerReceiver(receiver, intentFilter);
      }
   }

   private void remove_listen_midikey() {
      if (this.midiKeyReceiver != null) {
         // A failed unregister is logged and the field is kept, so a later stop or destroy tries
         // again.
         try {
            this.webView.getContext().unregisterReceiver(this.midiKeyReceiver);
            this.midiKeyReceiver = null;
         } catch (Exception e) {
            Log.e(LOG_TAG, "解除监听时发生错误：" + e.getMessage(), e);
         }
      }
   }

   private void send_midikey_info(Intent midiKeyIntent) {
      sendUpdate(get_midikey_info(midiKeyIntent), true);
   }

   private JSONObject get_midikey_info(Intent midiKeyIntent) {
      JSONObject obj = new JSONObject();
      try {
         // Missing int extras become 0. A missing string extra yields null, and JSONObject.put
         // drops the key for null. If a put fails, the error is logged and the partly filled
         // object is still sent.
         obj.put("command", midiKeyIntent.getStringExtra("COMMAND"));
         obj.put("device_id", midiKeyIntent.getIntExtra("DEVICE_ID", 0));
         obj.put("device_name", midiKeyIntent.getStringExtra("DEVICE_NAME"));
         obj.put("cable", midiKeyIntent.getIntExtra("CABLE", 0));
         obj.put("channel", midiKeyIntent.getIntExtra("CHANNEL", 0));
         obj.put("note_id", midiKeyIntent.getIntExtra("NOTE_ID", 0));
         obj.put("velocity", midiKeyIntent.getIntExtra("VELOCITY", 0));
      } catch (Exception e) {
         Log.e(LOG_TAG, e.getMessage(), e);
      }
      return obj;
   }

   private void sendUpdate(JSONObject info, boolean keepCallback) {
      // Events arriving after stop or reset are dropped here because the callback is null.
      if (this.midiKeyCallbackContext != null) {
         PluginResult pResult = new PluginResult(PluginResult.Status.OK, info);
         pResult.setKeepCallback(keepCallback);
         this.midiKeyCallbackContext.sendPluginResult(pResult);
      }
   }

   public void onDestroy() {
      // Only the receiver is removed; the callback field is left as it is.
      remove_listen_midikey();
   }

   public void onReset() {
      remove_listen_midikey();
      // Clearing the callback lets a following start register again.
      this.midiKeyCallbackContext = null;
   }

   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      this.midiKeyCallbackContext.success("");
   }
}
