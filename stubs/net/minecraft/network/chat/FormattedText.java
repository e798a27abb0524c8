// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: text made of styled pieces that can be visited.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface FormattedText {
    /**
     * Holds Boolean.TRUE typed as Optional<Object>; Minecraft's is an Optional<Unit> holding
     * Unit.INSTANCE.
     */
    Optional<Object> STOP_ITERATION = Optional.of(Boolean.TRUE);

    FormattedText EMPTY = new FormattedText() {
        @Override public <T> Optional<T> visit(ContentConsumer<T> consumer) { return Optional.empty(); }
        @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) { return Optional.empty(); }
    };

    <T> Optional<T> visit(ContentConsumer<T> consumer);

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit(text -> {
            sb.append(text);
            return Optional.empty();
        });
        return sb.toString();
    }

    static FormattedText of(String text) {
        return of(text, Style.EMPTY);
    }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override public <T> Optional<T> visit(ContentConsumer<T> consumer) { return consumer.accept(text); }
            @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style outer) {
                return consumer.accept(style.applyTo(outer), text);
            }
            @Override public String toString() { return text; }
        };
    }

    static FormattedText composite(FormattedText... parts) {
        return composite(List.of(parts));
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        List<? extends FormattedText> copy = List.copyOf(parts);
        return new FormattedText() {
            @Override public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                for (FormattedText p : copy) {
                    Optional<T> r = p.visit(consumer);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }
            @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText p : copy) {
                    Optional<T> r = p.visit(consumer, style);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }
        };
    }

    @FunctionalInterface
    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
