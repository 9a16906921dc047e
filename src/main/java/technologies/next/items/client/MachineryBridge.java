package technologies.next.items.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * <p>Reflectively finds whatever <em>moving machinery</em> the running modpack exposes
 * (Sable sub-levels, Create contraptions) and turns it into {@link MachineryTrack}s.</p>
 *
 * <p>Neither mod is linked against: each probe resolves its entry point and member
 * methods by name and fails soft rather than hard. A member that disappears, changes
 * shape, or a class that moved puts <i>that one probe</i> to sleep. Reflected members
 * are bound once and then cached. The scan runs on a fixed tick interval and the
 * number of tracks is capped.</p>
 *
 * <p>This is client-only: it reports what the local client data shows about bodies in
 * the area.</p>
 */
public final class MachineryBridge {

    // Private constructor, no instances ever exist.
    private MachineryBridge() { }

    // The scan period, in client ticks.
    private static final int SCAN_PERIOD = 10;
    /**
     * Half-width of the box around the player's bounding box when gathering contraption entities,
     * so the reach is a cube, not a sphere. Sub-levels are not range-limited.
     */
    private static final double RIG_RADIUS = 128.0;
    /**
     * The cap covers all probes together, because every probe appends to the same list during a
     * scan.
     */
    private static final int MAX_TRACKS = 48;

    // Body forward (+Z) and right (-X) in its own frame. A pose is turned into heading,
    // pitch, and roll by carrying these through the body rotation instead of reading
    // Euler angles off a quaternion.
    private static final Vector3f BODY_FWD = new Vector3f(0f, 0f, 1f);
    /**
     * A body facing +Z (south) has its right hand toward -X (west), so an unrolled body's carried
     * right matches the level right vector in attitude().
     */
    private static final Vector3f BODY_RIGHT = new Vector3f(-1f, 0f, 0f);

    // The tracks and the mounted body, swapped whole. Read from other threads through
    // the motion link, so they are volatile and never mutated in place.
    private static volatile List<MachineryTrack> tracks = List.of();
    /**
     * This is the same object as its entry in tracks, and refreshMounted rewrites its fields
     * between scans.
     */
    private static volatile MachineryTrack mounted = null;

    // The probes that resolved against this modpack. Empty means nothing moving to see.
    private static final List<Probe> probes = new ArrayList<>();
    /**
     * Set before resolution runs, so a probe that throws or finds nothing is never retried later
     * in the process.
     */
    private static boolean probed = false;

    // The probe that found the body under the player, and its live handle, kept so the
    // readout between scans reads current state instead of a snapshot.
    private static Probe mountedProbe = null;
    /**
     * The raw sub-level or entity object, kept alive between scans only while mounted is non-null.
     */
    private static Object mountedHandle = null;

    /** Every body of the last scan, already filtered to the machinery we could read. */
    public static List<MachineryTrack> tracks() {
        return tracks;
    }

    /** The body the local player is currently on, or null on open ground. */
    public static MachineryTrack mounted() {
        return mounted;
    }

    /** True when at least one registry resolved and there is something to scan. */
    public static boolean active() {
        return !probes.isEmpty();
    }

    /**
     * <p>The single per-tick hook. Probes every registry exactly once, keeping the ones
     * that resolved, then re-reads the player's mounted body every tick and rebuilds
     * the track list only on the scan interval.</p>
     *
     * @param mc the client singleton
     */
    public static void tick(Minecraft mc) {
        // The source is bound only when a probe resolved, so MotionLink.present() stays false when
        // neither registry is found.
        if (!probed) {
            probed = true;
            resolveAll();
            if (!probes.isEmpty()) {
                publish();
            }
        }
        // Once every probe is dropped, the bridge stays idle for the rest of the process.
        if (probes.isEmpty()) return;

        LocalPlayer pl = mc.player;
        // The bound source stays in place and reports nothing, because it reads the emptied list.
        if (pl == null || mc.level == null) {
            // No level keeps no tracks; a stale body must not survive into a new world.
            tracks = List.of();
            mounted = null;
            mountedProbe = null;
            mountedHandle = null;
            return;
        }

        // Cheap every-tick part: keep the body a player is standing on current between
        // scans. On foot it stays null.
        refreshMounted();

        // A scan runs on multiples of 10 of the player's own tick count, which is two scans per
        // second at 20 ticks per second.
        if (pl.tickCount % SCAN_PERIOD != 0) return;
        scan(mc, pl);
    }

    /** Resolve every registry once, in a fixed order. */
    private static void resolveAll() {
        // The order matters: scan walks the list backwards, so the rig probe collects first, takes
        // the shared cap first, and its mount wins.
        for (Probe p : new Probe[]{new CraftProbe(), new RigProbe()}) {
            try {
                // A resolve that returns false and one that throws both leave the probe out.
                if (p.resolve()) probes.add(p);
            } catch (Exception | LinkageError e) {
                // A registry that fails to load is left out.
            }
        }
    }

    /** Rebuild the track list from every live probe, then find what the player sits on.
     * Each probe is guarded as a unit, so a registry that throws mid-scan is dropped
     * instead of taking the others down with it. */
    private static void scan(Minecraft mc, LocalPlayer pl) {
        List<MachineryTrack> out = new ArrayList<>();
        MachineryTrack found = null;
        Probe foundProbe = null;
        Object foundHandle = null;

        // Walking backwards lets remove(i) drop a probe without skipping the next one.
        for (int i = probes.size() - 1; i >= 0; i--) {
            Probe p = probes.get(i);
            try {
                p.collect(mc, pl, out);
            } catch (Exception | LinkageError e) {
                // A single throw drops the probe for good. Tracks it appended before throwing stay
                // in this scan's list.
                probes.remove(i);
                continue;
            }
            // Only the first mount found is kept; a later probe's mount is discarded.
            if (found == null && p.mountedTrack() != null) {
                found = p.mountedTrack();
                foundProbe = p;
                foundHandle = p.mountedHandle();
            }
            // Every probe's mount is cleared after it is read, so a scan where the player
            // stands on no body leaves nothing stale behind.
            p.clearMounted();
        }

        // Every registry dropped: clear the source so no stale scene outlives the last probe.
        if (probes.isEmpty()) MotionLink.bind(null);

        // A fresh list is published with one volatile write, so a reader on another thread sees
        // the old list or the new one, never a half-built one.
        tracks = Collections.unmodifiableList(out);
        mounted = found;
        mountedProbe = found != null ? foundProbe : null;
        mountedHandle = found != null ? foundHandle : null;
    }

    /** Refresh the live body between scans, through the probe that owns it. A body that
     * vanished or whose registry faulted is dropped, and the player reads as on open
     * ground. */
    private static void refreshMounted() {
        Probe p = mountedProbe;
        MachineryTrack t = mounted;
        Object h = mountedHandle;
        // Nothing to refresh: the player is on foot, or no scan has found a mount yet.
        if (p == null || t == null || h == null) return;
        try {
            // The refill goes into t in place, so its entry in tracks changes between scans too.
            if (!p.refresh(h, t)) {
                mounted = null;
                mountedProbe = null;
                mountedHandle = null;
            }
        } catch (Exception | LinkageError ignored) {
            // A registry that faulted later is dropped rather than trusted.
            mounted = null;
            mountedProbe = null;
            mountedHandle = null;
        }
    }

    /** Bind the last scan's tracks to the motion link as a contact source, filtered by
     * distance from the requested origin. */
    private static void publish() {
        // The source reads the volatile tracks on every call, so it follows each scan without
        // being bound again. The level argument is not used.
        MotionLink.bind((w, from, radius) -> {
            List<MachineryTrack> src = tracks;
            if (src.isEmpty()) return List.of();
            // Distance is a true sphere: with radius 64, r2 is 4096, and a body offset by (50, 30,
            // 0) has a squared distance of 3400 and is included.
            double r2 = radius * radius;
            // The size is only a capacity hint; the list is not capped here.
            List<MotionLink.Contact> out = new ArrayList<>(Math.min(src.size(), MAX_TRACKS));
            for (MachineryTrack t : src) {
                if (!t.hasPos()) continue;
                if (t.pos.distanceToSqr(from) > r2) continue;
                // A UNIT track would map to -1, which MotionLink.tag shows as "UNK".
                out.add(new MotionLink.Contact(kindOf(t.kind), t.displayName(),
                        t.pos.x, t.pos.y, t.pos.z, t.hasSpeed() ? t.speed : Double.NaN));
            }
            return out;
        });
    }

    // Maps the bridge's kind onto MotionLink's kind codes. A generic rig maps to a mech;
    // UNIT, which the probes never emit into a track, maps to -1.
    private static int kindOf(MachineryTrack.Kind k) {
        // The switch covers every constant, so a new Kind will not compile until it is mapped
        // here.
        return switch (k) {
            case CRAFT -> MotionLink.KIND_VESSEL;
            case RAIL -> MotionLink.KIND_RAIL;
            case RIG -> MotionLink.KIND_MECH;
            case UNIT -> -1;
        };
    }

    // One registry. A probe owns its resolution, its translation to MachineryTrack, and
    // the handle it reports as the player's mounted body. mountedHandle is whatever lets
    // refreshMounted re-read that one body without a full rescan.
    private interface Probe {
        /**
         * True only means the registry was found. Members can still fail to bind later, in
         * collect.
         */
        boolean resolve() throws Exception;

        /**
         * Appends into the list shared by all probes and must honour MAX_TRACKS. A throw drops
         * this probe.
         */
        void collect(Minecraft mc, LocalPlayer pl, List<MachineryTrack> out) throws Exception;

        MachineryTrack mountedTrack();

        Object mountedHandle();

        void clearMounted();

        /** Re-read the current mounted body. False means it vanished, so the caller drops
         * it back to open ground instead of trusting a stale read.
         * @param handle the live body previously reported as mounted
         * @param t the track to refill in place */
        boolean refresh(Object handle, MachineryTrack t) throws Exception;
    }

    /** Shared mounted bookkeeping for the probes. */
    private abstract static class BaseProbe implements Probe {
        private MachineryTrack mountedTrack;
        private Object mountedHandle;

        @Override
        public MachineryTrack mountedTrack() { return mountedTrack; }

        @Override
        public Object mountedHandle() { return mountedHandle; }

        @Override
        public void clearMounted() {
            mountedTrack = null;
            mountedHandle = null;
        }

        /** Mark this track as the body under the player and hold its live handle.
         * @param t the track the player sits on
         * @param handle the runtime object that track was read from */
        final void markMounted(MachineryTrack t, Object handle) {
            // The flag is set on the track itself, so readers of tracks can pick out the mount.
            t.mounted = true;
            mountedTrack = t;
            mountedHandle = handle;
        }
    }

    // ---- Sable movable physics sub-levels ----

    /**
     * <p>Reads Sable's active sub-levels. Every reflected member is bound lazily, once,
     * through public declared members up the class lineage, without setAccessible. Pose
     * components are read either through a public field or a public getter. A member
     * that cannot be bound stops the probe.</p>
     */
    private static final class CraftProbe extends BaseProbe {

        // The registry, resolved by name. Everything below hangs off these three.
        private static final String CONTAINER = "dev.ryanhcode.sable.api.sublevel.SubLevelContainer";
        private Class<?> containerCls;
        private Method getContainer;
        private Method getAll;

        // Per-member handles, bound from the first sub-level that lets us see its type.
        private Method mPose;        // logicalPose()
        private Method mLast;        // lastPose()
        private Method mName;        // getName() -> String or Component
        private Method mUuid;        // getUniqueId()
        private Method mRemoved;     // isRemoved()
        private Method mBox;         // boundingBox()
        private Component poseVec;   // pose member carrying the position
        private Component poseQuat;  // pose member carrying the orientation
        private Accessors vec3;      // position components x y z
        private Accessors quat4;     // orientation components x y z w
        private Accessors box6;      // bounding box components min*/max*
        private boolean memberFail;  // a member we need is gone, stop trying

        @Override
        public boolean resolve() throws Exception {
            // An absent class throws here and resolveAll leaves the probe out, so this never
            // returns false.
            containerCls = Class.forName(CONTAINER);
            return true;
        }

        @Override
        public void collect(Minecraft mc, LocalPlayer pl, List<MachineryTrack> out) throws Exception {
            if (memberFail) return;
            if (getContainer == null) {
                // Chosen to fit the runtime class of the current level instance, then reused for
                // later levels.
                getContainer = staticUnary(containerCls, "getContainer", mc.level);
                if (getContainer == null) {
                    memberFail = true;
                    return;
                }
            }
            Object container = getContainer.invoke(null, mc.level);
            // A null container is not a failure; the probe stays live.
            if (container == null) return; // this dimension holds no sub-levels

            if (getAll == null) {
                // Bound from the first container's runtime class and reused for every later
                // container.
                getAll = noArg(container.getClass(), "getAllSubLevels");
                if (getAll == null) {
                    memberFail = true;
                    return;
                }
            }
            Object raw = getAll.invoke(container);
            // Any result that is not a collection yields no craft tracks this scan.
            if (!(raw instanceof Collection<?> all)) return;

            Vec3 self = pl.position();
            for (Object sub : all) {
                // A null entry ends the walk, as does reaching the shared cap.
                if (sub == null || out.size() >= MAX_TRACKS) break;
                // A false result has already set memberFail, so this probe reads nothing more for
                // the rest of the process.
                if (!bindMembers(sub.getClass())) return;

                // A removed body is skipped.
                if (mRemoved != null && Boolean.TRUE.equals(mRemoved.invoke(sub))) continue;

                MachineryTrack t = new MachineryTrack();
                t.kind = MachineryTrack.Kind.CRAFT;
                // A sub-level without a current pose is skipped this scan, but the probe is not
                // stopped.
                if (!fill(sub, t)) continue;
                out.add(t);
                // The first body whose footprint the player sits inside is the mount.
                // Kept as the live sub-level so the readout tracks it between scans.
                if (mountedTrack() == null && contains(sub, self)) markMounted(t, sub);
            }
        }

        @Override
        public boolean refresh(Object handle, MachineryTrack t) throws Exception {
            // Once members fail, a held mount is dropped on the next refresh.
            if (memberFail) return false;
            if (mRemoved != null && Boolean.TRUE.equals(mRemoved.invoke(handle))) return false;
            return fill(handle, t);
        }

        /** Bind every member the read path needs off this sub-level's class, once. */
        private boolean bindMembers(Class<?> cls) {
            // Every later sub-level is read through the members of the first one's class. An
            // invoke on a class they do not fit throws, and scan drops the probe.
            if (mPose != null) return true; // already bound
            mPose = noArg(cls, "logicalPose");
            mLast = noArg(cls, "lastPose");
            // Only the two poses are required. Name, id, removed flag and bounds may be null and
            // are then just not read.
            if (mPose == null || mLast == null) {
                memberFail = true;
                return false;
            }
            mName = noArg(cls, "getName");
            mUuid = noArg(cls, "getUniqueId");
            mRemoved = noArg(cls, "isRemoved");
            mBox = noArg(cls, "boundingBox");
            return true;
        }

        /** Read the current pose into the track, plus speed from the logical/last pose
         * delta. */
        private boolean fill(Object sub, MachineryTrack t) throws Exception {
            Object now = mPose.invoke(sub);
            if (now == null) return false;
            if (poseVec == null) {
                // Pose member types are bound from the first pose seen and reused after.
                poseVec = component(now.getClass(), 3);
                poseQuat = component(now.getClass(), 4);
                if (poseVec == null) {
                    memberFail = true;
                    return false;
                }
                vec3 = Accessors.of(poseVec.type(), "x", "y", "z");
                if (poseQuat != null) quat4 = Accessors.of(poseQuat.type(), "x", "y", "z", "w");
                if (vec3 == null) {
                    memberFail = true;
                    return false;
                }
            }
            Object pv = poseVec.get(now);
            if (pv == null) return false;
            double px = vec3.num(pv, 0), py = vec3.num(pv, 1), pz = vec3.num(pv, 2);
            t.pos = new Vec3(px, py, pz);
            t.altitude = py;

            Object prev = mLast.invoke(sub);
            if (prev != null) {
                Object qv = poseVec.get(prev);
                if (qv != null) {
                    // If lastPose is null, speed stays NaN. Example: moving 0.3 in x and 0.4 in z
                    // between poses is 0.5 blocks, which gives 10 blocks per second.
                    double dx = px - vec3.num(qv, 0);
                    double dy = py - vec3.num(qv, 1);
                    double dz = pz - vec3.num(qv, 2);
                    // One tick is a twentieth of a second, so blocks-per-tick times 20 is
                    // blocks per second. A still body reports zero, not NaN.
                    t.speed = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0;
                }
            }

            // Carry body forward and right through the orientation to get heading, pitch,
            // and roll. Without an orientation carrier, attitude and heading stay NaN.
            if (poseQuat != null && quat4 != null) {
                Object q = poseQuat.get(now);
                if (q != null) {
                    attitude(new Quaternionf(
                            (float) quat4.num(q, 0), (float) quat4.num(q, 1),
                            (float) quat4.num(q, 2), (float) quat4.num(q, 3)), t);
                }
            }

            // Name and id are filled only while still null, so a refresh keeps the values from the
            // scan.
            if (t.name == null && mName != null) {
                Object n = mName.invoke(sub);
                // A blank String matches neither branch, so name stays null and is tried again on
                // the next fill.
                if (n instanceof String s && !s.isBlank())
                    t.name = s;
                else if (n instanceof net.minecraft.network.chat.Component tx) t.name = tx.getString();
            }
            if (t.id == null && mUuid != null) {
                Object u = mUuid.invoke(sub);
                if (u != null) {
                    String s = u.toString();
                    // The first eight characters of the UUID text, which is its first hex group.
                    t.id = s.length() > 8 ? s.substring(0, 8) : s;
                }
            }
            return true;
        }

        /** Whether the player's position falls inside the sub-level's footprint. A missing
         * bounds member just reads as not contained. */
        private boolean contains(Object sub, Vec3 self) {
            // Without bounds no craft can ever become the mount. The pad widens the box by one
            // block on each side: minX 0 and maxX 10 accept a player x from -1 to 11.
            if (mBox == null) return false;
            try {
                Object b = mBox.invoke(sub);
                if (b == null) return false;
                if (box6 == null) {
                    box6 = Accessors.of(b.getClass(), "minX", "minY", "minZ", "maxX", "maxY", "maxZ");
                    if (box6 == null) {
                        // Nulling mBox turns off the footprint check for the rest of the process.
                        mBox = null; // never stand inside a footprint we cannot read
                        return false;
                    }
                }
                // A small pad so a player on the deck edge still counts as on the body.
                return self.x >= box6.num(b, 0) - 1 && self.x <= box6.num(b, 3) + 1
                        && self.y >= box6.num(b, 1) - 1 && self.y <= box6.num(b, 4) + 1
                        && self.z >= box6.num(b, 2) - 1 && self.z <= box6.num(b, 5) + 1;
            } catch (Exception | LinkageError e) {
                // The bounds did not reflect as expected. Forget the footprint gate rather
                // than risk throwing again every scan.
                mBox = null;
                return false;
            }
        }
    }

    // ---- Create contraptions and trains via the shared contraption entity ----

    /**
     * <p>Reads Create contraption entities, which include the carriages of a train, so
     * one registry covers every contraption alike. The entity class is looked up under
     * its current and its older package name; whichever resolves first is used.</p>
     *
     * <p>Kind is split rail versus rig by the simple names in the entity's class chain,
     * not by a type check. Passengers are counted as occupants.</p>
     */
    private static final class RigProbe extends BaseProbe {

        /**
         * Tried in order; the first name that loads and extends Entity is used.
         */
        private static final String[] CANDIDATES = {
            "com.simibubi.create.content.contraptions.AbstractContraptionEntity",
            "com.simibubi.create.content.contraptions.components.structureMovement.AbstractContraptionEntity",
        };

        private Class<? extends Entity> cls;
        private Method mName;        // getContraptionName()
        private boolean nameTried = false;

        @Override
        public boolean resolve() {
            for (String n : CANDIDATES) {
                try {
                    Class<?> c = Class.forName(n);
                    // A class found under this name that is not an entity moves on to the next
                    // name.
                    if (!Entity.class.isAssignableFrom(c)) continue;
                    cls = c.asSubclass(Entity.class);
                    return true;
                } catch (Exception | LinkageError ignored) {
                }
            }
            return false;
        }

        @Override
        public void collect(Minecraft mc, LocalPlayer pl, List<MachineryTrack> out) {
            // The vehicle the player rides, when it is one of these entities, is the mount.
            Entity ride = pl.getVehicle();
            while (ride != null && !cls.isInstance(ride)) ride = ride.getVehicle();

            // The box is the player's bounding box grown by RIG_RADIUS on every side, and only
            // living entities are returned. The cap can cut the list at any point in the level's
            // order.
            for (Entity e : mc.level.getEntitiesOfClass(cls, pl.getBoundingBox().inflate(RIG_RADIUS),
                    x -> x.isAlive())) {
                if (out.size() >= MAX_TRACKS) break;
                MachineryTrack t = new MachineryTrack();
                t.kind = isRail(e.getClass()) ? MachineryTrack.Kind.RAIL : MachineryTrack.Kind.RIG;
                // The numeric entity id as text, for example "57". It is set before fill, so
                // displayName can fall back to it.
                t.id = String.valueOf(e.getId());
                fill(e, t);
                out.add(t);
                // This entity becomes the mount only if it was inside the box and under the cap.
                // Otherwise the player reads as on open ground.
                if (ride == e && mountedTrack() == null) markMounted(t, e);
            }
        }

        @Override
        public boolean refresh(Object handle, MachineryTrack t) {
            // A handle of any other kind counts as vanished.
            if (!(handle instanceof Entity e)) return false;
            if (!e.isAlive()) return false;
            fill(e, t);
            return true;
        }

        private void fill(Entity e, MachineryTrack t) {
            t.pos = e.position();
            t.altitude = e.getY();
            // Displacement since the previous tick, converted to blocks per second.
            double dx = e.getX() - e.xo;
            double dy = e.getY() - e.yo;
            double dz = e.getZ() - e.zo;
            t.speed = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0;
            // Only yaw and pitch are real state on a contraption entity; roll has no
            // storage on it, so it is left NaN rather than invented.
            t.headingDeg = compass(e.getYRot());
            // A positive x-rotation means nose down, so it is negated to make positive mean nose
            // up.
            t.pitchDeg = -e.getXRot();
            t.occupants = riders(e);
            if (t.name == null) t.name = contraptionName(e);
        }

        /** The contraption's own name, if it exposes one. It returns null whenever the
         * method is not there, so a build that drops the getter leaves tracks without a
         * name instead of failing a scan. */
        private String contraptionName(Entity e) {
            // Looked up once, from the first entity's class. The Method is taken from a public
            // ancestor, so it also serves other subclasses.
            if (!nameTried) {
                nameTried = true;
                mName = noArg(e.getClass(), "getContraptionName");
            }
            if (mName == null) return null;
            try {
                Object n = mName.invoke(e);
                if (n instanceof net.minecraft.network.chat.Component tx) {
                    String s = tx.getString();
                    return s.isBlank() ? null : s;
                }
                if (n instanceof String s) return s.isBlank() ? null : s;
                return null;
            } catch (Exception | LinkageError ex) {
                // The method was there and refused to reflect; forget it rather than risk
                // a throw on every track of every scan after this.
                mName = null;
                return null;
            }
        }

        /** A rail car is identified by a class in its chain whose simple name contains
         * "Carriage", without importing it. */
        private static boolean isRail(Class<?> c) {
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                // A case-sensitive substring test on every class up the chain, interfaces
                // excluded.
                if (k.getSimpleName().contains("Carriage")) return true;
            }
            return false;
        }

        /** Living occupants anywhere in the contraption's passenger tree. */
        private static int riders(Entity e) {
            int n = 0;
            // Breadth-first walk down the passenger tree. Passengers that are not living are
            // walked through but not counted.
            Deque<Entity> q = new ArrayDeque<>(e.getPassengers());
            while (!q.isEmpty()) {
                Entity p = q.poll();
                if (p instanceof LivingEntity) n++;
                q.addAll(p.getPassengers());
            }
            return n;
        }
    }

    // ---- shared conversion and reflection plumbing ----

    /**
     * <p>Project a quaternion onto heading, pitch, and roll by carrying the body's
     * forward and right axes through it. Everything is left NaN when the quaternion
     * is degenerate, so a body with no readable orientation reports no attitude.</p>
     *
     * @param q the body orientation, already narrowed to float for the transform
     * @param t the track to write attitude into
     */
    private static void attitude(Quaternionf q, MachineryTrack t) {
        // JOML's transform writes into its argument, so the shared constant is copied first to
        // keep it intact.
        Vector3f fwd = q.transform(new Vector3f(BODY_FWD));
        // A zero quaternion maps forward to a zero vector, so everything stays NaN. A quaternion
        // that is not unit length is corrected by the normalize below.
        if (!Float.isFinite(fwd.x) || !Float.isFinite(fwd.y) || !Float.isFinite(fwd.z)
                || fwd.lengthSquared() < 1.0e-6f) return;
        fwd.normalize();

        // Heading is the bearing of the forward axis, 0 on north (-Z), clockwise.
        t.headingDeg = wrap360((float) Math.toDegrees(Math.atan2(fwd.x, -fwd.z)));
        // Pitch is how far the nose is above the horizon.
        t.pitchDeg = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, fwd.y))));

        // Roll is the signed angle about forward from the level right vector (forward
        // cross world up) to the carried body right.
        if (Math.abs(fwd.y) > 0.999f) return; // pointed straight up or down: no roll axis
        // For forward (0, 0, 1) this is (-1, 0, 0), equal to BODY_RIGHT, so a level body reads
        // zero roll.
        Vector3f r0 = new Vector3f(-fwd.z, 0f, fwd.x).normalize();
        Vector3f rc = q.transform(new Vector3f(BODY_RIGHT));
        float sin = new Vector3f(r0).cross(rc).dot(fwd);
        float cos = r0.dot(rc);
        // atan2 of the sine and cosine keeps the sign, giving -180 to 180 degrees.
        t.rollDeg = (float) Math.toDegrees(Math.atan2(sin, cos));
    }

    // Entity.getYRot is measured with 0 on +Z, south. Shift by a half turn and wrap to get
    // a bearing with 0 on north.
    private static float compass(float mcYaw) { return wrap360(mcYaw + 180f); }

    private static float wrap360(float deg) {
        float d = deg % 360f;
        // Java's % keeps the sign of the dividend: -90 % 360 is -90, and adding 360 gives 270. NaN
        // passes through unchanged.
        return d < 0 ? d + 360f : d;
    }

    /** A public static method that takes exactly one argument the given instance fits,
     * most specific parameter wins. */
    private static Method staticUnary(Class<?> cls, String name, Object arg) {
        Method best = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())) continue;
            if (m.getParameterCount() != 1) continue;
            Class<?> p = m.getParameterTypes()[0];
            if (!p.isInstance(arg)) continue;
            // An overload replaces the current best only when its parameter is the same type or
            // narrower. Between unrelated overloads the earlier one stays, in getMethods order,
            // which the reflection API leaves unspecified.
            if (best == null || best.getParameterTypes()[0].isAssignableFrom(p)) best = m;
        }
        return best;
    }

    /** The no-argument public instance method by this name with a return value, searched
     * up the public superclass and interface lineage so a member declared on an api
     * interface still binds.
     * @param cls the runtime class to start from
     * @param name the method simple name to find */
    private static Method noArg(Class<?> cls, String name) {
        // Nearest public declaration first. A public method on a non-public runtime class is
        // reached through a public ancestor's Method, so no setAccessible is needed, and the call
        // still dispatches to the override.
        for (Class<?> c : lineage(cls)) {
            try {
                Method m = c.getDeclaredMethod(name);
                if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers())) continue;
                if (m.getReturnType() == void.class) continue;
                return m;
            } catch (NoSuchMethodException | LinkageError ignored) {
            }
        }
        return null;
    }

    /** The public instance field by this name up the lineage, or null. */
    private static Field publicField(Class<?> cls, String name) {
        for (Class<?> c : lineage(cls)) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isPublic(f.getModifiers()) || Modifier.isStatic(f.getModifiers())) continue;
                return f;
            } catch (NoSuchFieldException | LinkageError ignored) {
            }
        }
        return null;
    }

    /** The class, its superclasses, and every interface it sits behind, nearest first;
     * only public ones are kept. */
    private static List<Class<?>> lineage(Class<?> cls) {
        List<Class<?>> out = new ArrayList<>();
        Deque<Class<?>> q = new ArrayDeque<>();
        q.add(cls);
        while (!q.isEmpty()) {
            Class<?> c = q.poll();
            // contains drops interfaces reached along several paths. Non-public classes are still
            // walked for their ancestors.
            if (c == null || out.contains(c)) continue;
            if (Modifier.isPublic(c.getModifiers())) out.add(c);
            if (c.getSuperclass() != null) q.add(c.getSuperclass());
            Collections.addAll(q, c.getInterfaces());
        }
        return out;
    }

    /**
     * <p>Read a named set of numeric components off any object, each either a public
     * field or a public getter, bound once. This lets one small surface read vectors,
     * quaternions, and bounding boxes without knowing which member carries each number.
     * Every component comes back as a double.</p>
     */
    private static final class Accessors {
        private final Field[] fields;
        private final Method[] methods;

        private Accessors(Field[] fields, Method[] methods) {
            this.fields = fields;
            this.methods = methods;
        }

        /** The components in the order given, or null if any is missing, so a caller
         * binds a whole shape at once and skips the object if the shape is off.
         * @param cls the carrier type to bind against
         * @param names the component names wanted, in order */
        static Accessors of(Class<?> cls, String... names) {
            // Parallel arrays: at each index exactly one of the field and the method is set.
            Field[] fs = new Field[names.length];
            Method[] ms = new Method[names.length];
            for (int i = 0; i < names.length; i++) {
                String n = names[i];
                Field f = publicField(cls, n);
                // A numeric field wins over a getter of the same name.
                if (f != null && isNumeric(f.getType())) {
                    fs[i] = f;
                    continue;
                }
                Method m = noArg(cls, n);
                if (m == null || !isNumeric(m.getReturnType())) {
                    // Fall back to a get-prefixed getter.
                    m = noArg(cls, "get" + Character.toUpperCase(n.charAt(0)) + n.substring(1));
                }
                if (m == null || !isNumeric(m.getReturnType())) return null;
                ms[i] = m;
            }
            return new Accessors(fs, ms);
        }

        double num(Object o, int i) throws Exception {
            Object v = fields[i] != null ? fields[i].get(o) : methods[i].invoke(o);
            // A value that is not a Number, including null, reads as NaN instead of throwing.
            return v instanceof Number n ? n.doubleValue() : Double.NaN;
        }

        private static boolean isNumeric(Class<?> t) {
            // Among primitives only double, float, int and long qualify. A byte, short or char
            // member makes the whole shape fail to bind.
            return t == double.class || t == float.class || t == int.class || t == long.class
                    || Number.class.isAssignableFrom(t);
        }
    }

    /**
     * <p>A reflected handle onto one component of a pose, resolved once and read every
     * scan, whether the pose exposes it as a public field or behind a public getter.</p>
     */
    private static final class Component {
        private final Field field;
        private final Method method;
        private final Class<?> type;

        Component(Field field, Method method, Class<?> type) {
            this.field = field;
            this.method = method;
            this.type = type;
        }

        Class<?> type() { return type; }

        Object get(Object owner) throws Exception {
            return field != null ? field.get(owner) : method.invoke(owner);
        }
    }

    /**
     * <p>Resolve the position or orientation component of a pose. Well-known member
     * names are tried first, then any public field, then any public no-argument method
     * whose type has the wanted shape.</p>
     *
     * @param cls the object whose components are wanted
     * @param arity three for a position, four for an orientation
     * @return a handle once a member of that shape is found, else null
     */
    private static Component component(Class<?> cls, int arity) {
        String[] names = arity == 4
                ? new String[]{"rotation", "orientation", "rot", "getRotation"}
                : new String[]{"position", "translation", "pos", "getPosition"};
        // Name-guided first.
        for (String n : names) {
            Field f = publicField(cls, n);
            if (f != null && shaped(f.getType(), arity)) return new Component(f, null, f.getType());
            Method m = noArg(cls, n);
            if (m != null && shaped(m.getReturnType(), arity)) return new Component(null, m, m.getReturnType());
        }
        // Structural next: any public member on the object carrying the shape.
        for (Field f : cls.getFields())
            if (!Modifier.isStatic(f.getModifiers()) && shaped(f.getType(), arity))
                return new Component(f, null, f.getType());
        for (Method m : cls.getMethods())
            if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                    && shaped(m.getReturnType(), arity)) return new Component(null, m, m.getReturnType());
        return null;
    }

    /** Whether a type has numeric x, y, z components, plus a numeric w for an orientation
     * and none for a position. */
    private static boolean shaped(Class<?> t, int arity) {
        // Requiring w for an orientation and forbidding it for a position keeps a quaternion type
        // from being taken as a position, and the reverse.
        if (t.isPrimitive() || t == Object.class || t == String.class) return false;
        boolean w = Accessors.of(t, "w") != null;
        if (arity == 4 && !w) return false;
        if (arity == 3 && w) return false;
        return Accessors.of(t, "x", "y", "z") != null;
    }
}
