// Stand-in for Minecraft's net.minecraft.util.ProblemReporter: where load/save problems are reported.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override public ProblemReporter forChild(String child) { return this; }
        @Override public void report(String problem) {}
    };

    ProblemReporter forChild(String child);

    void report(String problem);
}
