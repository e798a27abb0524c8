/*
 * Four outcomes, NONE, NO_CONTAINER, FULL and NO_PERK, carrying no data or behaviour.
 */
package no.garnera.ultimateskyblock.skill.perks;

public enum ScarecrowRest {

    NONE,

    NO_CONTAINER,

    FULL,

    NO_PERK
}
