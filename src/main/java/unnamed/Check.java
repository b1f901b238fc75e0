package unnamed;

import org.bukkit.entity.Player;

/**
 * A check that is handed a player, the player's profile and the event (or other context) that
 * triggered it. Implementers name their members in two ways: getName or getCheckName,
 * getCategory or getType, check or handle. Each member of a pair defaults to the other, so a
 * check overrides one of each pair and answers to both names.
 */
public interface Check {

    default String getName() {
        return getCheckName();
    }

    default String getCheckName() {
        return getName();
    }

    default String getCategory() {
        return getType();
    }

    default String getType() {
        return getCategory();
    }

    default void check(Player player, PlayerData data, Object event) {
        handle(player, data, event);
    }

    default void handle(Player player, PlayerData data, Object event) {
        check(player, data, event);
    }
}
