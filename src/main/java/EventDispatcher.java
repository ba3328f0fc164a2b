/**
 * Forwards events to MainCanvas: an update plays the clip with that id, command 0 toggles sound,
 * command 1 toggles vibration, and any other command does nothing.
 */
public final class EventDispatcher {


    public static void dispatchUpdate(int clip_id) {

        MainCanvas.playClip(clip_id);

    }

    public static void dispatchCommand(int command_id) {

        if (command_id == 0) {
            MainCanvas.toggleSound();
        } else if (command_id == 1) {
            MainCanvas.toggleVibe();
        }

    }

}
