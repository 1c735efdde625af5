package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets MicroEmulator's default device up once (as its Headless start does) so that the game's classes can draw and store. */
final class Host {
    private static boolean ready;

    static synchronized void start() throws Exception {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ready = true;
    }

    /** How many of an item the party's bag holds, over all its stacks. */
    static int count(StageScreen stage, int itemId) {
        int n = 0;
        for (int i = 0; i < stage.inventory.length; i++) {
            if (stage.inventory[i] != null && stage.inventory[i].item.itemId == itemId) {
                n += stage.inventory[i].count;
            }
        }
        return n;
    }
}
