/*
 * Prepares MicroEmulator's default device once per JVM and gives tests two helpers: a count of an
 * item over the bag's stacks, and a loader that redefines one game class so that its resource
 * reads arrive at most 7 bytes at a time. start must run before any game class draws or opens a
 * record store.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Sets MicroEmulator's default device up once (as its Headless start does) so that the game's classes can draw and store. */
final class Host {
    /**
     * Set only after initParams returns, so a start that throws is tried again on the next call.
     */
    private static boolean ready;

    static synchronized void start() throws Exception {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // Headless keeps its Common in a private field; a new Headless is built only to take that
        // object out.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        List params = new ArrayList();
        // Record stores are kept in memory, so saves made by tests do not outlast the JVM.
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ready = true;
    }

    /** How many of an item the party's bag holds, over all its stacks. */
    static int count(StageScreen stage, int itemId) {
        // Null slots are skipped and stacks are summed: an absent item gives 0, and stacks of 200
        // and 55 give 255.
        int n = 0;
        for (int i = 0; i < stage.inventory.length; i++) {
            if (stage.inventory[i] != null && stage.inventory[i].item.itemId == itemId) {
                n += stage.inventory[i].count;
            }
        }
        return n;
    }

    /** The game class loaded anew with its getResourceAsStream calls sent to Chunks.open (as MicroEmulator's loader sends them to its own). */
    static Class chunked(final String name) throws Exception {
        return new ClassLoader(Host.class.getClassLoader()) {
            protected synchronized Class loadClass(String n, boolean resolve) throws ClassNotFoundException {
                // Every other class is left to the parent, so the rewritten class uses the test's
                // own copies of the game classes and their static state.
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                // A second request for the same name must return the class already defined;
                // defining one name twice in a loader throws LinkageError.
                Class c = findLoadedClass(n);
                if (c != null) {
                    return c;
                }
                ClassWriter writer = new ClassWriter(0);
                try {
                    new ClassReader(getParent().getResourceAsStream(n.replace('.', '/') + ".class")).accept(new ClassAdapter(writer) {
                        public MethodVisitor visitMethod(int access, String m, String desc, String sig, String[] ex) {
                            return new MethodAdapter(super.visitMethod(access, m, desc, sig, ex)) {
                                public void visitMethodInsn(int op, String owner, String m, String desc) {
                                    // The virtual call takes a Class receiver and a String, the
                                    // same operands the static open(Class, String) takes, so only
                                    // opcode and target change and ClassWriter(0) needs no
                                    // recomputed stack sizes.
                                    if (owner.equals("java/lang/Class") && m.equals("getResourceAsStream")) {
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "unnamed/Host$Chunks", "open", "(Ljava/lang/Class;Ljava/lang/String;)Ljava/io/InputStream;");
                                    } else {
                                        super.visitMethodInsn(op, owner, m, desc);
                                    }
                                }
                            };
                        }
                    }, 0);
                } catch (IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
                byte[] b = writer.toByteArray();
                return defineClass(n, b, 0, b.length);
            }
        }.loadClass(name);
    }

    /** A resource that gives at most 7 bytes a read, as a phone's resource streams may. */
    public static final class Chunks {
        /**
         * Public because the rewritten class is defined by another loader and so sits in a
         * different runtime package, where package access would fail.
         */
        public static InputStream open(Class owner, String path) {
            InputStream in = owner.getResourceAsStream(path);
            return in == null ? null : new FilterInputStream(in) {
                public int read(byte[] b, int off, int len) throws IOException {
                    // A request for 100 bytes returns at most 7, so callers must loop;
                    // FilterInputStream's read(byte[]) calls this method, so it is capped too.
                    return super.read(b, off, Math.min(len, 7));
                }
            };
        }
    }
}
