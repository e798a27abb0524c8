// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: one data file.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final String sourcePackId;
    private final IoSupplier<InputStream> streamSupplier;

    /**
     * Takes a pack id string, where Minecraft's Resource is built from the pack itself.
     */
    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier) {
        this.sourcePackId = sourcePackId;
        this.streamSupplier = streamSupplier;
    }

    public String sourcePackId() { return sourcePackId; }

    public InputStream open() throws IOException { return streamSupplier.get(); }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    @FunctionalInterface
    public interface IoSupplier<T> {
        T get() throws IOException;
    }
}
