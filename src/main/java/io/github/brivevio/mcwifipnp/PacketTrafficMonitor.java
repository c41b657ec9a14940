/*
 * Counts the bytes and packets that cross play-state network channels while a monitoring session
 * is active, and turns those counts into snapshots with totals, per-second rates, per-category and
 * per-packet-type rows, and chunk statistics. start installs a fresh Session in a shared atomic
 * reference, record is fed each packet with its flow and encoded size, snapshot reads the current
 * Session or returns an all-zero inactive result, and stop clears the reference. Each packet's
 * runtime class is resolved once into a display name, category and chunk flag through an ordered
 * rule table, with a name-based guess for classes not in it. Counting uses lock-free adders so
 * many channel threads can record at once, while snapshot is synchronized because it updates the
 * per-sample baselines used for rates.
 */
package io.github.brivevio.mcwifipnp;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundDeleteChatPacket;
import net.minecraft.network.protocol.game.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundHorseScreenOpenPacket;
import net.minecraft.network.protocol.game.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundPaddleBoatPacket;
import net.minecraft.network.protocol.game.ServerboundPickItemPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;

/**
 * Static-only monitor: all mutable state lives in the Session held by CURRENT, so there is nothing
 * to construct.
 */
public final class PacketTrafficMonitor {
    /**
     * Channel attribute that record reads to find the Connection behind a Netty channel; when a
     * channel has no value under it, record skips that connection check and still counts the
     * packet.
     */
    public static final AttributeKey<Connection> CONNECTION_ATTRIBUTE = AttributeKey.valueOf("mcwifipnp:connection");

    /**
     * record maps clientbound flow to TO_PLAYERS and serverbound flow to FROM_PLAYERS. The
     * ordinals index the first dimension of the Session counter arrays, so adding a constant also
     * grows those arrays.
     */
    public enum Direction { TO_PLAYERS, FROM_PLAYERS }

    /**
     * Buckets that each counted packet falls into. The ordinals index the second dimension of the
     * counter arrays, and the declaration order is the order of the category rows in a snapshot.
     * OTHER is what classify returns when no name test matches.
     */
    public enum Category {
        CHUNK("katofrp.traffic.category.chunk"),
        LIGHT("katofrp.traffic.category.light"),
        BLOCK("katofrp.traffic.category.block"),
        ENTITY("katofrp.traffic.category.entity"),
        INVENTORY("katofrp.traffic.category.inventory"),
        PLAYER("katofrp.traffic.category.player"),
        CHAT("katofrp.traffic.category.chat"),
        MAP_ITEM("katofrp.traffic.category.mapItem"),
        CUSTOM("katofrp.traffic.category.custom"),
        CONTROL("katofrp.traffic.category.control"),
        OTHER("katofrp.traffic.category.other");

        private final String translationKey;

        Category(String translationKey) { this.translationKey = translationKey; }
        public String translationKey() { return translationKey; }
    }

    /**
     * One row per category in a snapshot. The sent fields cover TO_PLAYERS and the received fields
     * cover FROM_PLAYERS. Byte and packet totals run from the session start, while the per-second
     * values cover only the interval since the previous fresh snapshot.
     */
    public record CategoryStats(
            Category category,
            long sentBytes,
            long receivedBytes,
            long sentPackets,
            long receivedPackets,
            long sentBytesPerSecond,
            long receivedBytesPerSecond) {}

    /**
     * One row per resolved packet type and direction. packetName and category come from the
     * resolved info, bytes and packets are session totals, and bytesPerSecond is the rate since
     * the previous fresh snapshot.
     */
    public record TypeStats(String packetName, Category category, Direction direction, long bytes, long packets, long bytesPerSecond) {}

    /**
     * Chunk figures count only packets whose info carries the chunk flag and that travel to
     * players. chunksPerSecond stays fractional, while bytesPerSecond is rounded by rate.
     */
    public record ChunkStats(long chunks, long bytes, long largestPacketBytes, double chunksPerSecond, long bytesPerSecond) {
        /**
         * Integer division truncates: 10 chunk packets holding 25,005 bytes give 2,500. With no
         * chunk packets yet the result is 0 instead of a division by zero.
         */
        public long averagePacketBytes() { return this.chunks == 0 ? 0 : this.bytes / this.chunks; }
    }

    /**
     * Immutable view returned by snapshot. The byte, packet and rate totals are the sums of the
     * category rows, and packetTypes is sorted busiest first.
     */
    public record Snapshot(
            boolean active,
            long elapsedSeconds,
            long sentBytes,
            long receivedBytes,
            long sentPackets,
            long receivedPackets,
            long sentBytesPerSecond,
            long receivedBytesPerSecond,
            ChunkStats chunks,
            List<CategoryStats> categories,
            List<TypeStats> packetTypes) {
        /**
         * Result used when no session is running: active is false and every number and list is
         * zero or empty, so callers can read any field without a null check.
         */
        public static Snapshot inactive() {
            return new Snapshot(false, 0, 0, 0, 0, 0, 0, 0, new ChunkStats(0, 0, 0, 0, 0), List.of(), List.of());
        }
    }

    /**
     * Holds the running Session, or null when monitoring is off. Replacing it is how start resets
     * all counters and how stop ends counting.
     */
    private static final AtomicReference<Session> CURRENT = new AtomicReference<>();
    /**
     * Exact packet classes with their display name, category and chunk flag; only the two
     * chunk-payload packets carry true. Order matters only where one listed class is a supertype
     * of a later one, because the first assignable rule wins.
     */
    private static final PacketRule[] PACKET_RULES = {
            rule("ClientboundLevelChunkWithLightPacket", Category.CHUNK, true, ClientboundLevelChunkWithLightPacket.class),
            rule("ClientboundChunksBiomesPacket", Category.CHUNK, true, ClientboundChunksBiomesPacket.class),
            rule("ClientboundForgetLevelChunkPacket", Category.CHUNK, false, ClientboundForgetLevelChunkPacket.class),
            rule("ClientboundSetChunkCacheCenterPacket", Category.CHUNK, false, ClientboundSetChunkCacheCenterPacket.class),
            rule("ClientboundSetChunkCacheRadiusPacket", Category.CHUNK, false, ClientboundSetChunkCacheRadiusPacket.class),
            rule("ClientboundLightUpdatePacket", Category.LIGHT, false, ClientboundLightUpdatePacket.class),
            rule("ClientboundMapItemDataPacket", Category.MAP_ITEM, false, ClientboundMapItemDataPacket.class),
            rule("ClientboundCustomPayloadPacket", Category.CUSTOM, false, ClientboundCustomPayloadPacket.class),
            rule("ServerboundCustomPayloadPacket", Category.CUSTOM, false, ServerboundCustomPayloadPacket.class),
            rule("ClientboundKeepAlivePacket", Category.CONTROL, false, ClientboundKeepAlivePacket.class),
            rule("ServerboundKeepAlivePacket", Category.CONTROL, false, ServerboundKeepAlivePacket.class),
            rule("ClientboundLoginPacket", Category.CONTROL, false, ClientboundLoginPacket.class),
            rule("ClientboundRespawnPacket", Category.CONTROL, false, ClientboundRespawnPacket.class),
            rule("ClientboundDisconnectPacket", Category.CONTROL, false, ClientboundDisconnectPacket.class),
            rule("ClientboundSystemChatPacket", Category.CHAT, false, ClientboundSystemChatPacket.class),
            rule("ClientboundPlayerChatPacket", Category.CHAT, false, ClientboundPlayerChatPacket.class),
            rule("ClientboundDisguisedChatPacket", Category.CHAT, false, ClientboundDisguisedChatPacket.class),
            rule("ClientboundDeleteChatPacket", Category.CHAT, false, ClientboundDeleteChatPacket.class),
            rule("ClientboundSetTitleTextPacket", Category.CHAT, false, ClientboundSetTitleTextPacket.class),
            rule("ClientboundSetSubtitleTextPacket", Category.CHAT, false, ClientboundSetSubtitleTextPacket.class),
            rule("ClientboundSetTitlesAnimationPacket", Category.CHAT, false, ClientboundSetTitlesAnimationPacket.class),
            rule("ServerboundChatPacket", Category.CHAT, false, ServerboundChatPacket.class),
            rule("ServerboundChatCommandPacket", Category.CHAT, false, ServerboundChatCommandPacket.class),
            rule("ClientboundContainerSetContentPacket", Category.INVENTORY, false, ClientboundContainerSetContentPacket.class),
            rule("ClientboundContainerSetSlotPacket", Category.INVENTORY, false, ClientboundContainerSetSlotPacket.class),
            rule("ClientboundContainerSetDataPacket", Category.INVENTORY, false, ClientboundContainerSetDataPacket.class),
            rule("ClientboundOpenScreenPacket", Category.INVENTORY, false, ClientboundOpenScreenPacket.class),
            rule("ClientboundContainerClosePacket", Category.INVENTORY, false, ClientboundContainerClosePacket.class),
            rule("ClientboundHorseScreenOpenPacket", Category.INVENTORY, false, ClientboundHorseScreenOpenPacket.class),
            rule("ClientboundMerchantOffersPacket", Category.INVENTORY, false, ClientboundMerchantOffersPacket.class),
            rule("ServerboundContainerClickPacket", Category.INVENTORY, false, ServerboundContainerClickPacket.class),
            rule("ServerboundContainerClosePacket", Category.INVENTORY, false, ServerboundContainerClosePacket.class),
            rule("ServerboundContainerButtonClickPacket", Category.INVENTORY, false, ServerboundContainerButtonClickPacket.class),
            rule("ServerboundSetCreativeModeSlotPacket", Category.INVENTORY, false, ServerboundSetCreativeModeSlotPacket.class),
            rule("ClientboundBlockUpdatePacket", Category.BLOCK, false, ClientboundBlockUpdatePacket.class),
            rule("ClientboundSectionBlocksUpdatePacket", Category.BLOCK, false, ClientboundSectionBlocksUpdatePacket.class),
            rule("ClientboundBlockEventPacket", Category.BLOCK, false, ClientboundBlockEventPacket.class),
            rule("ClientboundLevelEventPacket", Category.BLOCK, false, ClientboundLevelEventPacket.class),
            rule("ClientboundAddEntityPacket", Category.ENTITY, false, ClientboundAddEntityPacket.class),
            rule("ClientboundAddPlayerPacket", Category.ENTITY, false, ClientboundAddPlayerPacket.class),
            rule("ClientboundRemoveEntitiesPacket", Category.ENTITY, false, ClientboundRemoveEntitiesPacket.class),
            rule("ClientboundMoveEntityPacket", Category.ENTITY, false, ClientboundMoveEntityPacket.class),
            rule("ClientboundTeleportEntityPacket", Category.ENTITY, false, ClientboundTeleportEntityPacket.class),
            rule("ClientboundSetEntityDataPacket", Category.ENTITY, false, ClientboundSetEntityDataPacket.class),
            rule("ClientboundSetEntityMotionPacket", Category.ENTITY, false, ClientboundSetEntityMotionPacket.class),
            rule("ClientboundRotateHeadPacket", Category.ENTITY, false, ClientboundRotateHeadPacket.class),
            rule("ClientboundSetPassengersPacket", Category.ENTITY, false, ClientboundSetPassengersPacket.class),
            rule("ClientboundSetEquipmentPacket", Category.ENTITY, false, ClientboundSetEquipmentPacket.class),
            rule("ClientboundAnimatePacket", Category.ENTITY, false, ClientboundAnimatePacket.class),
            rule("ClientboundEntityEventPacket", Category.ENTITY, false, ClientboundEntityEventPacket.class),
            rule("ClientboundUpdateAttributesPacket", Category.ENTITY, false, ClientboundUpdateAttributesPacket.class),
            rule("ClientboundTakeItemEntityPacket", Category.ENTITY, false, ClientboundTakeItemEntityPacket.class),
            rule("ServerboundMovePlayerPacket", Category.PLAYER, false, ServerboundMovePlayerPacket.class),
            rule("ServerboundPlayerActionPacket", Category.PLAYER, false, ServerboundPlayerActionPacket.class),
            rule("ServerboundUseItemOnPacket", Category.PLAYER, false, ServerboundUseItemOnPacket.class),
            rule("ServerboundUseItemPacket", Category.PLAYER, false, ServerboundUseItemPacket.class),
            rule("ServerboundInteractPacket", Category.PLAYER, false, ServerboundInteractPacket.class),
            rule("ServerboundSwingPacket", Category.PLAYER, false, ServerboundSwingPacket.class),
            rule("ServerboundPlayerCommandPacket", Category.PLAYER, false, ServerboundPlayerCommandPacket.class),
            rule("ServerboundSetCarriedItemPacket", Category.PLAYER, false, ServerboundSetCarriedItemPacket.class),
            rule("ServerboundPickItemPacket", Category.PLAYER, false, ServerboundPickItemPacket.class),
            rule("ServerboundPlayerInputPacket", Category.PLAYER, false, ServerboundPlayerInputPacket.class),
            rule("ServerboundMoveVehiclePacket", Category.PLAYER, false, ServerboundMoveVehiclePacket.class),
            rule("ServerboundPaddleBoatPacket", Category.PLAYER, false, ServerboundPaddleBoatPacket.class),
            rule("ServerboundAcceptTeleportationPacket", Category.PLAYER, false, ServerboundAcceptTeleportationPacket.class)
    };
    /**
     * Results are cached once per runtime class. The rules are tried in array order and the first
     * one whose type is the class or a supertype of it wins. A subclass of a listed packet
     * therefore takes that packet's display name, category, chunk flag and per-type row.
     */
    private static final ClassValue<PacketInfo> PACKET_INFO = new ClassValue<>() {
        @Override
        protected PacketInfo computeValue(Class<?> type) {
            for (PacketRule rule : PACKET_RULES) {
                if (rule.packetType().isAssignableFrom(type)) {
                    return new PacketInfo(rule.displayName(), rule.category(), rule.chunkData(), rule.packetType());
                }
            }
            // Unknown packet classes fall back to a name-based guess
            String name = type.getSimpleName();
            // For an unlisted class, the runtime class itself becomes the key for per-type
            // counting, so each such class gets its own row. Matched classes instead report the
            // rule's type and share that row.
            return new PacketInfo(name, classify(name), isChunkData(name), type);
        }
    };

    private PacketTrafficMonitor() {}

    /**
     * Discards any earlier session along with its counters and baselines. The next snapshot after
     * this has no previous sample, so all its rates are 0.
     */
    public static void start() {
        CURRENT.set(new Session());
    }

    /**
     * After this, record returns at once and snapshot gives Snapshot.inactive(); the old session's
     * counts are not kept.
     */
    public static void stop() {
        CURRENT.set(null);
    }

    /**
     * Entry point for each packet with its encoded size in bytes. It counts a packet only when a
     * session is active, the arguments are present with a positive size, the flow maps to a
     * direction, the remote address is an InetSocketAddress, and the channel's f_129461_ attribute
     * holds ConnectionProtocol.PLAY. Every other packet is dropped without error.
     */
    public static void record(ChannelHandlerContext context, Packet<?> packet, PacketFlow flow, int bytes) {
        Session session = CURRENT.get();
        // The session is read once, so a concurrent stop or start cannot swap it partway through
        // this call.
        if (session == null || packet == null || bytes <= 0 || context == null) return;

        // In-memory (local) connections are not counted
        Connection connection = context.channel().attr(CONNECTION_ATTRIBUTE).get();
        if (connection != null && connection.m_129531_()) return;

        // Any flow other than the two known values, including null, leaves direction null and is
        // rejected on the next line.
        Direction direction = flow == PacketFlow.CLIENTBOUND ? Direction.TO_PLAYERS
                : flow == PacketFlow.SERVERBOUND ? Direction.FROM_PLAYERS : null;
        // The address check excludes channels whose remote end is not an IP socket address. The
        // protocol check leaves out packets handled while the channel is in any state other than
        // PLAY.
        if (direction == null || !(context.channel().remoteAddress() instanceof InetSocketAddress) || context.channel().attr(Connection.f_129461_).get() != ConnectionProtocol.PLAY) return;
        // Only the runtime class is passed on; the packet's contents are never inspected.
        session.record(direction, packet.getClass(), bytes);
    }

    /**
     * The session is read once, so a snapshot taken during stop describes either the old session
     * or none.
     */
    public static Snapshot snapshot() {
        Session session = CURRENT.get();
        return session == null ? Snapshot.inactive() : session.snapshot();
    }

    /**
     * Guesses a category for classes missing from PACKET_RULES by testing the simple name in a
     * fixed order, where the first match wins. For example, a name containing both Block and
     * Entity lands in BLOCK because that test runs before the ENTITY one. The PLAYER test applies
     * only to names starting with Serverbound, so a clientbound name containing Move skips PLAYER
     * and is tested against the ENTITY words.
     */
    private static Category classify(String name) {
        if (name.equals("ClientboundLevelChunkWithLightPacket") || name.equals("ClientboundChunksBiomesPacket") || name.equals("ClientboundForgetLevelChunkPacket") || name.startsWith("ClientboundSetChunkCache")) return Category.CHUNK;
        if (name.contains("LightUpdate")) return Category.LIGHT;
        if (name.equals("ClientboundMapItemDataPacket")) return Category.MAP_ITEM;
        if (name.contains("CustomPayload") || name.contains("CustomQuery")) return Category.CUSTOM;
        if (name.contains("KeepAlive") || name.contains("PingPacket") || name.contains("PongPacket") || name.contains("Disconnect") || name.contains("Login") || name.contains("Respawn")) return Category.CONTROL;
        if (name.contains("Chat") || name.contains("Title") || name.contains("ActionBar") || name.contains("PlayerInfo") || name.contains("TabList") || name.contains("BossEvent")) return Category.CHAT;
        if (name.contains("Container") || name.contains("Slot") || name.contains("CreativeMode") || name.contains("OpenScreen") || name.contains("Recipe") || name.contains("MerchantOffers")) return Category.INVENTORY;
        if (name.contains("Block") || name.contains("LevelEvent") || name.contains("Particle") || name.contains("Sound") || name.contains("Explode")) return Category.BLOCK;
        if (name.startsWith("Serverbound") && (name.contains("Move") || name.contains("Interact") || name.contains("UseItem") || name.contains("Swing") || name.contains("PlayerAction") || name.contains("PlayerCommand") || name.contains("SetCarriedItem") || name.contains("PaddleBoat") || name.contains("AcceptTeleportation"))) return Category.PLAYER;
        if (name.contains("Entity") || name.contains("Mob") || name.contains("ExperienceOrb") || name.contains("Equipment") || name.contains("Attributes") || name.contains("Animate") || name.contains("Passengers") || name.contains("TakeItem")) return Category.ENTITY;
        return Category.OTHER;
    }

    /**
     * Name-based chunk flag for unlisted classes. It is true only for the two exact names that the
     * rule table also marks as chunk data.
     */
    private static boolean isChunkData(String name) {
        return name.equals("ClientboundLevelChunkWithLightPacket") || name.equals("ClientboundChunksBiomesPacket");
    }

    /**
     * Shorthand used to build the rule table entries.
     */
    private static PacketRule rule(String displayName, Category category, boolean chunkData, Class<?> packetType) {
        return new PacketRule(displayName, category, chunkData, packetType);
    }

    /**
     * Resolved, cached description of a runtime packet class; typeClass is the class used as the
     * per-type counter key.
     */
    private record PacketInfo(String name, Category category, boolean chunkData, Class<?> typeClass) {}
    private record PacketRule(String displayName, Category category, boolean chunkData, Class<?> packetType) {}

    /**
     * Pair of adders updated together for each packet. LongAdder lets many threads add without a
     * lock, but a reader may see bytes and packets summed at slightly different moments.
     */
    private static final class Counter {
        final LongAdder bytes = new LongAdder();
        final LongAdder packets = new LongAdder();

        void add(int size) {
            this.bytes.add(size);
            this.packets.increment();
        }
    }

    /**
     * Per-type map key. record builds it from the resolved typeClass, so all subclasses matched by
     * one rule share one key per direction.
     */
    private record TypeKey(Class<?> packetClass, Direction direction) {}

    /**
     * Counters and rate baselines for one monitoring run. Counting fields are thread-safe adders
     * written by record without locking; the last* fields and lastSnapshot are only touched inside
     * the synchronized snapshot.
     */
    private static final class Session {
        /**
         * Start time for elapsedSeconds. nanoTime is used because it is monotonic and unaffected
         * by wall-clock changes.
         */
        private final long startedNanos = System.nanoTime();
        /**
         * Indexed as [direction ordinal][category ordinal]. The constructor fills all 2 x 11
         * cells, so record never meets a null counter.
         */
        private final Counter[][] categories = new Counter[Direction.values().length][Category.values().length];
        /**
         * Per-type counters. record stops adding new keys once the map holds 256, and entries are
         * never removed during a session.
         */
        private final ConcurrentHashMap<TypeKey, Counter> types = new ConcurrentHashMap<>();
        private final LongAdder chunkBytes = new LongAdder();
        private final LongAdder chunkCount = new LongAdder();
        /**
         * Running maximum of single chunk-data packet sizes. It starts at 0, so it reads 0 before
         * any chunk arrives.
         */
        private final LongAccumulator largestChunk = new LongAccumulator(Long::max, 0);
        /**
         * A value of 0 means no snapshot has been computed yet, which makes the first snapshot
         * report zero rates.
         */
        private long lastSampleNanos;
        private long lastChunkCount;
        private long lastChunkBytes;
        /**
         * Byte totals seen at the previous fresh snapshot for each direction and category. They
         * are subtracted from the current totals to get each interval's rate.
         */
        private final long[][] lastCategoryBytes = new long[Direction.values().length][Category.values().length];
        /**
         * Same kind of baseline for each type key; a missing key counts as 0.
         */
        private final Map<TypeKey, Long> lastTypeBytes = new ConcurrentHashMap<>();
        /**
         * Cached result, returned for repeat calls within half a second.
         */
        private Snapshot lastSnapshot;

        Session() {
            for (Direction direction : Direction.values()) {
                for (Category category : Category.values()) {
                    this.categories[direction.ordinal()][category.ordinal()] = new Counter();
                }
            }
        }

        /**
         * Called on channel threads without locking. It bumps the category counter, the per-type
         * counter when there is room, and the chunk counters for chunk-data packets going to
         * players.
         */
        void record(Direction direction, Class<?> packetClass, int size) {
            // Cached lookup: the rule scan or name guess runs only once per runtime class.
            PacketInfo info = PACKET_INFO.get(packetClass);
            this.categories[direction.ordinal()][info.category().ordinal()].add(size);

            // Per-type counters are capped; types beyond the cap only count toward their category
            TypeKey key = new TypeKey(info.typeClass(), direction);
            Counter counter = this.types.get(key);
            // The plain get first avoids allocating on the common path, and the size check stops
            // adding new keys once 256 are held. computeIfAbsent makes two threads that see the
            // same new key share one counter.
            if (counter == null && this.types.size() < 256) {
                counter = this.types.computeIfAbsent(key, ignored -> new Counter());
            }
            if (counter != null) counter.add(size);

            // Chunk statistics only track the flagged chunk payload packets going to players.
            // Chunk-cache center, chunk-cache radius and forget packets therefore count in the
            // CHUNK category totals but not in ChunkStats.
            if (direction == Direction.TO_PLAYERS && info.chunkData()) {
                this.chunkBytes.add(size);
                this.chunkCount.increment();
                this.largestChunk.accumulate(size);
            }
        }

        /**
         * Synchronized so that two callers cannot both compute a sample and overwrite each other's
         * baselines. Each fresh snapshot turns current totals minus the previous baselines into
         * per-second rates, then stores the current totals as the new baselines.
         */
        synchronized Snapshot snapshot() {
            long now = System.nanoTime();
            // Reuse the previous snapshot when sampled again within half a second
            if (this.lastSnapshot != null && now - this.lastSampleNanos < 500_000_000L) return this.lastSnapshot;

            // Interval since the previous fresh sample. On the first call it is 0, so every rate
            // below is 0. For example, 1.5 seconds after the previous sample, a category that grew
            // by 3,000 bytes reports 2,000 bytes per second.
            double seconds = this.lastSampleNanos == 0 ? 0 : (now - this.lastSampleNanos) / 1_000_000_000.0;
            List<CategoryStats> categoryStats = new ArrayList<>();
            long sentBytes = 0;
            long receivedBytes = 0;
            long sentPackets = 0;
            long receivedPackets = 0;
            long sentRate = 0;
            long receivedRate = 0;
            for (Category category : Category.values()) {
                Counter sent = this.categories[Direction.TO_PLAYERS.ordinal()][category.ordinal()];
                Counter received = this.categories[Direction.FROM_PLAYERS.ordinal()][category.ordinal()];
                long currentSent = sent.bytes.sum();
                long currentReceived = received.bytes.sum();
                // Rates are computed per category and summed into the totals, so a total rate
                // always equals the sum of its category rates.
                long categorySentRate = rate(currentSent - this.lastCategoryBytes[Direction.TO_PLAYERS.ordinal()][category.ordinal()], seconds);
                long categoryReceivedRate = rate(currentReceived - this.lastCategoryBytes[Direction.FROM_PLAYERS.ordinal()][category.ordinal()], seconds);
                categoryStats.add(new CategoryStats(category, currentSent, currentReceived, sent.packets.sum(), received.packets.sum(), categorySentRate, categoryReceivedRate));
                // Baselines are stored right after use, so the next sample measures only new
                // bytes.
                this.lastCategoryBytes[Direction.TO_PLAYERS.ordinal()][category.ordinal()] = currentSent;
                this.lastCategoryBytes[Direction.FROM_PLAYERS.ordinal()][category.ordinal()] = currentReceived;
                sentBytes += currentSent;
                receivedBytes += currentReceived;
                sentPackets += sent.packets.sum();
                receivedPackets += received.packets.sum();
                sentRate += categorySentRate;
                receivedRate += categoryReceivedRate;
            }

            List<TypeStats> packetStats = new ArrayList<>();
            for (var entry : this.types.entrySet()) {
                TypeKey key = entry.getKey();
                long currentBytes = entry.getValue().bytes.sum();
                // A type first seen in this snapshot got all its bytes since the previous sample,
                // so its baseline is 0.
                long previous = this.lastTypeBytes.getOrDefault(key, 0L);
                this.lastTypeBytes.put(key, currentBytes);
                // The class in the key is either a rule type or an unlisted runtime class; the
                // cache resolves it back to a name and category for the row.
                PacketInfo info = PACKET_INFO.get(key.packetClass());
                packetStats.add(new TypeStats(info.name(), info.category(), key.direction(), currentBytes, entry.getValue().packets.sum(), rate(currentBytes - previous, seconds)));
            }
            // Orders rows by current rate, highest first, with ties broken by total bytes, highest
            // first. Idle types sink to the bottom, ordered by their history.
            packetStats.sort(Comparator.comparingLong(TypeStats::bytesPerSecond).reversed().thenComparing(Comparator.comparingLong(TypeStats::bytes).reversed()));

            long currentChunkCount = this.chunkCount.sum();
            long currentChunkBytes = this.chunkBytes.sum();
            // Chunks per second is left fractional and clamped at 0; with 3 new chunk packets over
            // 2 seconds it is 1.5.
            double chunksPerSecond = seconds <= 0 ? 0 : Math.max(0, currentChunkCount - this.lastChunkCount) / seconds;
            long chunkBytesPerSecond = rate(currentChunkBytes - this.lastChunkBytes, seconds);
            this.lastChunkCount = currentChunkCount;
            this.lastChunkBytes = currentChunkBytes;
            // The timestamp only advances on a fresh sample, so both the half-second reuse window
            // and the next rate interval start here.
            this.lastSampleNanos = now;
            this.lastSnapshot = new Snapshot(
                    true,
                    Math.max(0, (now - this.startedNanos) / 1_000_000_000L),
                    sentBytes,
                    receivedBytes,
                    sentPackets,
                    receivedPackets,
                    sentRate,
                    receivedRate,
                    new ChunkStats(currentChunkCount, currentChunkBytes, this.largestChunk.get(), chunksPerSecond, chunkBytesPerSecond),
                    List.copyOf(categoryStats),
                    List.copyOf(packetStats)
            );
            // The same object is handed to every caller within the next half second.
            return this.lastSnapshot;
        }
    }

    /**
     * Rounds delta divided by seconds to whole bytes per second. It returns 0 when no interval
     * exists and clamps a negative delta to 0; for example, 1,000 bytes over 0.6 seconds gives
     * 1,667.
     */
    private static long rate(long delta, double seconds) {
        return seconds <= 0 ? 0 : Math.max(0, Math.round(delta / seconds));
    }
}
