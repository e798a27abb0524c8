// Stand-in for Minecraft's net.minecraft.core.dispenser.OptionalDispenseItemBehavior: a behaviour that may fail.
package net.minecraft.core.dispenser;

public abstract class OptionalDispenseItemBehavior extends DefaultDispenseItemBehavior {
    private boolean success = true;

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }
}
