// Stand-in for the Bukkit API type org.bukkit.persistence.PersistentDataType (stubs/): only the members AlphaAC calls.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    Class<C> getComplexType() {
        return complexType;
    }
}
