// Stand-in for Minecraft's CriterionTriggerInstance: the conditions one criterion sets on its trigger.
package net.minecraft.advancements.triggers;

/**
 * Lacks Minecraft's validate step.
 */
public interface CriterionTriggerInstance {
}
