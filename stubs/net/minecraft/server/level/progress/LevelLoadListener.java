// Stand-in for Minecraft's net.minecraft.server.level.progress.LevelLoadListener: told how world loading proceeds.
package net.minecraft.server.level.progress;

public interface LevelLoadListener {
    void start(Stage stage, int total);

    void finish(Stage stage);

    enum Stage {
        START_SERVER, PREPARE_GLOBAL_SPAWN, LOAD_INITIAL_CHUNKS, LOAD_PLAYER_CHUNKS
    }
}
