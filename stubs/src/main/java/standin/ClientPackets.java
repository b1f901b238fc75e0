// Stand-in host (stubs/): the packets the stand-in's clients send, handed to the PacketEvents listeners, and the clients' answers.
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class ClientPackets {

    // Answers the clients owe to packets they received; sent by tick(), on the next server tick.
    private static final Queue<Runnable> answers = new ConcurrentLinkedQueue<>();

    // Each method returns true if a listener cancelled the packet.

    public static boolean flying(Player p, boolean hasPos, double x, double y, double z, boolean hasRot, float yaw, float pitch, boolean onGround) {
        PacketType.Play.Client type;
        if (hasPos) {
            type = hasRot ? PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION : PacketType.Play.Client.PLAYER_POSITION;
        } else {
            type = hasRot ? PacketType.Play.Client.PLAYER_ROTATION : PacketType.Play.Client.PLAYER_FLYING;
        }
        Map<String, Object> data = new HashMap<>();
        if (hasPos) {
            data.put("position", new Vector3d(x, y, z));
        }
        if (hasRot) {
            data.put("yaw", yaw);
            data.put("pitch", pitch);
        }
        data.put("onGround", onGround);
        return send(p, type, data);
    }

    public static boolean animation(Player p) {
        return send(p, PacketType.Play.Client.ANIMATION, new HashMap<>());
    }

    public static boolean attack(Player p, int entityId) {
        Map<String, Object> data = new HashMap<>();
        data.put("entityId", entityId);
        data.put("action", WrapperPlayClientInteractEntity.InteractAction.ATTACK);
        return send(p, PacketType.Play.Client.INTERACT_ENTITY, data);
    }

    public static boolean digging(Player p, DiggingAction action, int x, int y, int z) {
        Map<String, Object> data = new HashMap<>();
        data.put("action", action);
        data.put("blockPosition", new Vector3i(x, y, z));
        return send(p, PacketType.Play.Client.PLAYER_DIGGING, data);
    }

    public static boolean blockPlace(Player p, int x, int y, int z) {
        Map<String, Object> data = new HashMap<>();
        data.put("blockPosition", new Vector3i(x, y, z));
        return send(p, PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT, data);
    }

    public static boolean heldItemChange(Player p, int slot) {
        Map<String, Object> data = new HashMap<>();
        data.put("slot", slot);
        return send(p, PacketType.Play.Client.HELD_ITEM_CHANGE, data);
    }

    public static boolean pluginMessage(Player p, String channel, byte[] data) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("channelName", channel);
        fields.put("data", data);
        return send(p, PacketType.Play.Client.PLUGIN_MESSAGE, fields);
    }

    private static boolean send(Object player, PacketTypeCommon type, Map<String, Object> data) {
        PacketReceiveEvent event = new PacketReceiveEvent(player, type, data);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        return event.isCancelled();
    }

    // A client got a packet from the server (PacketEvents' player manager). A ping is answered with a
    // pong and a window confirmation with a confirmation, carrying the same fields (the id).
    public static void receive(Object player, PacketTypeCommon type, Map<String, Object> data) {
        PacketTypeCommon answer;
        if (type == PacketType.Play.Server.PING) {
            answer = PacketType.Play.Client.PONG;
        } else if (type == PacketType.Play.Server.WINDOW_CONFIRMATION) {
            answer = PacketType.Play.Client.WINDOW_CONFIRMATION;
        } else {
            return;
        }
        Map<String, Object> fields = new HashMap<>(data);
        answers.add(() -> {
            if (((Player) player).isOnline()) {
                send(player, answer, fields);
            }
        });
    }

    // The server's entity tracker tells the other players' clients that an entity moved: a teleport as
    // ENTITY_TELEPORT, any other move as ENTITY_RELATIVE_MOVE_AND_ROTATION. The send listeners see each packet.
    public static void entityMoved(Entity entity, Location from, Location to, boolean teleport) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer == entity) continue;
            Map<String, Object> data = new HashMap<>();
            data.put("entityId", entity.getEntityId());
            if (teleport) {
                data.put("position", new Vector3d(to.getX(), to.getY(), to.getZ()));
            } else {
                data.put("deltaX", to.getX() - from.getX());
                data.put("deltaY", to.getY() - from.getY());
                data.put("deltaZ", to.getZ() - from.getZ());
            }
            data.put("yaw", to.getYaw());
            data.put("pitch", to.getPitch());
            PacketEvents.getAPI().getEventManager().callEvent(new PacketSendEvent(viewer,
                    teleport ? PacketType.Play.Server.ENTITY_TELEPORT : PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION, data));
        }
    }

    // The host calls this on the server thread at the start of every tick: the answers owed before
    // this tick are sent now (those owed meanwhile wait for the next tick).
    public static void tick() {
        for (int n = answers.size(); n > 0; n--) {
            answers.poll().run();
        }
    }
}
