/*
 * Passes Cordova calls from the web page to the hosting MainActivity for piano MIDI work: reading
 * the connection status, sending a note, sending a light pattern and simulating a received note.
 * execute stores each call's callback in a shared field before dispatching. Every handler then
 * reports through that field as an OK result carrying the activity's value. Unknown actions return
 * false, which Cordova treats as an unhandled action. Every handler casts the activity to
 * MainActivity, so the plugin only works inside that activity.
 */
package plugins;

import android.content.Intent;
import android.util.Log;

import com.pridatia.android.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class plugin_external_zwwy extends CordovaPlugin {
   /**
    * Holds the latest call's callback; each execute replaces it, and onActivityResult answers
    * whichever one was stored last.
    */
   private CallbackContext callbackContext = null;

   public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
      boolean result = false;
      this.callbackContext = callbackContext;
      Log.i("call external", action);
      if (action.equals("get_piano_status")) {
         result = get_piano_status();
      } else if (action.equals("send_midi_note")) {
         // Arguments are positional: isNoteOn, noteID, velocity, then an optional light flag and
         // an optional left-hand flag. Flags count only when equal to 1. For example, [1, 60, 100]
         // sends note 60 on at velocity 100 with light and left-hand both false.
         int isNoteOn = args.getInt(0);
         int noteID = args.getInt(1);
         int velocity = args.getInt(2);
         boolean isSendLight = false;
         boolean isLeftHand = false;
         // Length checks make the last two entries optional, so a three-number call is accepted.
         if (args.length() >= 4) {
            isSendLight = args.getInt(3) == 1;
         }
         if (args.length() >= 5) {
            isLeftHand = args.getInt(4) == 1;
         }
         result = send_midi_note(isNoteOn == 1, noteID, velocity, isSendLight, isLeftHand);
      } else if (action.equals("send_midi_test")) {
         result = send_midi_test(args.getInt(0), args.getString(1));
      } else if (action.equals("send_midi_light")) {
         return send_midi_light(args.getString(0));
      }
      return result;
   }

   private boolean get_piano_status() {
      Log.i("Get Piano Status", this.cordova.getActivity().toString());
      // Returning true only means the action was handled; the status itself travels in the OK
      // result.
      PluginResult pr = new PluginResult(PluginResult.Status.OK, ((MainActivity) this.cordova.getActivity()).getPianoConnectedStatus());
      this.callbackContext.sendPluginResult(pr);
      return true;
   }

   private boolean send_midi_note(boolean isNoteOn, int noteID, int velocity, boolean isSendLight, boolean isLeftHand) {
      Log.i("Send MIDI Note", this.cordova.getActivity().toString());
      // The activity's success flag is always sent with OK status, so the page must read the value
      // rather than the status to see a failure.
      boolean rslt = ((MainActivity) this.cordova.getActivity()).sendMIDIMessage(isNoteOn, noteID, velocity, isSendLight, isLeftHand);
      PluginResult pr = new PluginResult(PluginResult.Status.OK, rslt);
      this.callbackContext.sendPluginResult(pr);
      return true;
   }

   private boolean send_midi_light(String midi_lights) {
      Log.i("Send MIDI Light", this.cordova.getActivity().toString());
      boolean rslt = ((MainActivity) this.cordova.getActivity()).sendMIDILight(midi_lights);
      PluginResult pr = new PluginResult(PluginResult.Status.OK, rslt);
      this.callbackContext.sendPluginResult(pr);
      return true;
   }

   // Simulates an incoming NOTE_ON; the given device arguments are not used
   private boolean send_midi_test(int deviceID, String deviceName) {
      Log.i("Send MIDI TEST", this.cordova.getActivity().toString());
      // The fixed arguments are a null device name and the numbers 0, 0, 68 and 127, whatever the
      // page passed.
      boolean rslt = ((MainActivity) this.cordova.getActivity()).receiveMIDIMessage("NOTE_ON", null, 0, 0, 68, 127);
      PluginResult pr = new PluginResult(PluginResult.Status.OK, rslt);
      this.callbackContext.sendPluginResult(pr);
      return true;
   }

   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      // Answers the callback stored by the latest execute with an empty success.
      this.callbackContext.success("");
   }
}
