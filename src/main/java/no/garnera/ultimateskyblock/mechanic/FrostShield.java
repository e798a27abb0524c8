/*
 * Declares one boolean query for implementing classes to answer.
 */
package no.garnera.ultimateskyblock.mechanic;

public interface FrostShield {
    boolean ultimateskyblock$turning();
}
