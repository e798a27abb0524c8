/*
 * Registers the look-line providers of the Vis surfaces with LookAt, at most once per class load.
 */
package no.garnera.ultimateskyblock.trader;

/** Registers every Vis surface's look-lines with the shared look system, once. */
public final class VisLook {
  /**
   * Read and set only inside the synchronized register, so concurrent first calls cannot register
   * the providers twice.
   */
  private static boolean registered;

  private VisLook() {}

  public static synchronized void register() {
    if (registered) {
      return;
    }
    registered = true;
    // HomeLines alone is registered with the extra -100 argument.
    no.garnera.ultimateskyblock.ui.LookAt.register(new no.garnera.ultimateskyblock.home.HomeLines(), -100);
    no.garnera.ultimateskyblock.ui.LookAt.register(new no.garnera.ultimateskyblock.hall.HallLines());
    no.garnera.ultimateskyblock.ui.LookAt.register(new no.garnera.ultimateskyblock.hall.HallChestLines());
    no.garnera.ultimateskyblock.ui.LookAt.register(new no.garnera.ultimateskyblock.hall.HallAllayLines());
    no.garnera.ultimateskyblock.ui.LookAt.register(new CharterHookLines());
    no.garnera.ultimateskyblock.ui.LookAt.register(new PostLines());
  }
}
