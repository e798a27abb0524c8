// Stand-in for Fabric API's net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper: registers mod key mappings and reads their bound key.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    /** Every key mapping registered through this helper, in registration order. */
    public static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        for (KeyMapping existing : REGISTERED) {
            if (existing.getName().equals(keyMapping.getName())) {
                throw new IllegalArgumentException("key mapping already registered: " + keyMapping.getName());
            }
        }
        REGISTERED.add(keyMapping);
        return keyMapping;
    }

    public static InputConstants.Key getBoundKeyOf(KeyMapping keyMapping) {
        return keyMapping.getKey();
    }
}
