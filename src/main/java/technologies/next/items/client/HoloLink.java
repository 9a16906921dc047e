package technologies.next.items.client;

/** Whether the holo link is up: a lit holo console nearby, the VECTOR HUD online, or scan goggles worn
 *  (the same sources that make the storage feed visible). Displays show LINK ONLINE / STANDBY from it. */
public final class HoloLink {

    private HoloLink() {}

    public static boolean online() {
        return StorageClient.visible();
    }
}
