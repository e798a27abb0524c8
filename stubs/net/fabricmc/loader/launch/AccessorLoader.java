// Stand-in for the part of the Fabric loader's mixin step that joins @Accessor and @Invoker interfaces to
// their target classes, and the interfaces a mixin class adds with its own fields and methods (injections are
// not applied). The launcher loads the game and the mod through it: a target class gets the interface and a
// method for each accessor; a static accessor's body is replaced by the access itself.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AccessorLoader extends ClassLoader {
    /** One accessor method: the interface it is in, its name and descriptor, the member and whether it invokes. */
    private record Access(String owner, MethodNode method, String member, boolean invoker) {}

    /** Target class (internal name) to the accessor interfaces that name it. */
    private final Map<String, List<String>> interfaces = new HashMap<>();
    private final Map<String, List<Access>> byTarget = new HashMap<>();
    /** Accessor interface (internal name) to its target. */
    private final Map<String, String> targetOf = new HashMap<>();
    /** Target class to the mixin classes that add interfaces to it. */
    private final Map<String, List<String>> merges = new HashMap<>();

    public AccessorLoader(ClassLoader parent, JsonObject modJson) throws IOException {
        super(parent);
        for (JsonElement entry : modJson.getAsJsonArray("mixins")) {
            String config = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
            JsonObject json;
            try (InputStream in = parent.getResourceAsStream(config)) {
                if (in == null) continue;
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String pkg = json.get("package").getAsString();
            for (String list : List.of("mixins", "client", "server")) {
                if (!json.has(list)) continue;
                for (JsonElement name : json.getAsJsonArray(list)) read((pkg + "." + name.getAsString()).replace('.', '/'));
            }
        }
    }

    private void read(String mixin) throws IOException {
        ClassNode node = node(mixin);
        if (node == null) return;
        boolean merged = (node.access & Opcodes.ACC_INTERFACE) == 0;
        if (merged && node.interfaces.isEmpty()) return;
        String target = null;
        for (AnnotationNode a : annotations(node.invisibleAnnotations, node.visibleAnnotations)) {
            if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && a.values != null) {
                for (int i = 0; i < a.values.size(); i += 2) {
                    if (a.values.get(i).equals("value")) target = ((Type) ((List<?>) a.values.get(i + 1)).getFirst()).getInternalName();
                    if (a.values.get(i).equals("targets")) target = ((String) ((List<?>) a.values.get(i + 1)).getFirst()).replace('.', '/');
                }
            }
        }
        if (target == null) return;
        if (merged) {
            merges.computeIfAbsent(target, k -> new ArrayList<>()).add(mixin);
            return;
        }
        targetOf.put(mixin, target);
        interfaces.computeIfAbsent(target, k -> new ArrayList<>()).add(mixin);
        for (MethodNode m : node.methods) {
            for (AnnotationNode a : annotations(m.invisibleAnnotations, m.visibleAnnotations)) {
                boolean invoker = a.desc.equals("Lorg/spongepowered/asm/mixin/gen/Invoker;");
                if ((invoker || a.desc.equals("Lorg/spongepowered/asm/mixin/gen/Accessor;")) && a.values != null) {
                    byTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(new Access(mixin, m, (String) a.values.get(1), invoker));
                }
            }
        }
    }

    private static List<AnnotationNode> annotations(List<AnnotationNode> a, List<AnnotationNode> b) {
        List<AnnotationNode> out = new ArrayList<>();
        if (a != null) out.addAll(a);
        if (b != null) out.addAll(b);
        return out;
    }

    private ClassNode node(String internalName) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(internalName + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, 0);
            return node;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = name.startsWith("java.") || name.equals(AccessorLoader.class.getName()) ? null
                        : getParent().getResource(name.replace('.', '/') + ".class");
                if (url == null || !url.getProtocol().equals("file")) return super.loadClass(name, resolve);
                try {
                    byte[] bytes = transform(name.replace('.', '/'));
                    c = defineClass(name, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private byte[] transform(String name) throws IOException {
        ClassNode node = node(name);
        List<Access> accesses = byTarget.getOrDefault(name, List.of());
        if (targetOf.containsKey(name)) {
            for (MethodNode m : node.methods) {
                if ((m.access & Opcodes.ACC_STATIC) == 0) continue;
                for (Access a : byTarget.getOrDefault(targetOf.get(name), List.of())) {
                    if (a.owner().equals(name) && a.method().name.equals(m.name) && a.method().desc.equals(m.desc)) {
                        m.instructions = body(targetOf.get(name), m, a, true);
                        m.tryCatchBlocks.clear();
                        m.localVariables = null;
                    }
                }
            }
        } else if (interfaces.containsKey(name) || merges.containsKey(name)) {
            for (String mixin : merges.getOrDefault(name, List.of())) merge(node, mixin);
            node.interfaces.addAll(interfaces.getOrDefault(name, List.of()));
            for (Access a : accesses) {
                // @Mutable takes the final flag off the field the setter writes.
                if (annotations(a.method().invisibleAnnotations, a.method().visibleAnnotations).stream()
                        .anyMatch(x -> x.desc.equals("Lorg/spongepowered/asm/mixin/Mutable;"))) {
                    node.fields.stream().filter(f -> f.name.equals(a.member())).forEach(f -> f.access &= ~Opcodes.ACC_FINAL);
                }
                if ((a.method().access & Opcodes.ACC_STATIC) != 0) continue;
                MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC, a.method().name, a.method().desc, null, null);
                m.instructions = body(name, m, a, false);
                node.methods.add(m);
            }
        } else {
            try (InputStream in = getParent().getResourceAsStream(name + ".class")) {
                return in.readAllBytes();
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    private static final List<String> SKIPPED = List.of("Lorg/spongepowered/asm/mixin/Shadow;",
            "Lorg/spongepowered/asm/mixin/injection/Inject;", "Lorg/spongepowered/asm/mixin/injection/Redirect;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;", "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;",
            "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;",
            "Lcom/llamalad7/mixinextras/injector/ModifyReturnValue;",
            "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;",
            "Lcom/llamalad7/mixinextras/injector/v2/WrapWithCondition;");

    private static boolean skipped(List<AnnotationNode> a, List<AnnotationNode> b) {
        return annotations(a, b).stream().anyMatch(x -> SKIPPED.contains(x.desc));
    }

    /**
     * Adds a mixin class's interfaces, its own fields and methods (not shadows, not injectors) and its field
     * initialisers (run at the end of each constructor of the target that calls a super constructor).
     */
    private void merge(ClassNode target, String mixin) throws IOException {
        ClassNode source = new ClassNode();
        try (InputStream in = getParent().getResourceAsStream(mixin + ".class")) {
            new ClassReader(in.readAllBytes()).accept(new org.objectweb.asm.commons.ClassRemapper(source,
                    new org.objectweb.asm.commons.SimpleRemapper(mixin, target.name)), 0);
        }
        for (String i : source.interfaces) if (!target.interfaces.contains(i)) target.interfaces.add(i);
        for (org.objectweb.asm.tree.FieldNode f : source.fields) {
            if (!skipped(f.invisibleAnnotations, f.visibleAnnotations)
                    && target.fields.stream().noneMatch(t -> t.name.equals(f.name))) target.fields.add(f);
        }
        for (MethodNode m : source.methods) {
            if (m.name.equals("<clinit>") || skipped(m.invisibleAnnotations, m.visibleAnnotations)
                    || target.methods.stream().anyMatch(t -> t.name.equals(m.name) && t.desc.equals(m.desc))) continue;
            if (!m.name.equals("<init>")) {
                target.methods.add(m);
                continue;
            }
            // The mixin constructor's code after its super call is its field initialisers.
            InsnList init = new InsnList();
            boolean afterSuper = false;
            Map<org.objectweb.asm.tree.LabelNode, org.objectweb.asm.tree.LabelNode> labels = new HashMap<>();
            for (var insn : m.instructions) if (insn instanceof org.objectweb.asm.tree.LabelNode l) labels.put(l, new org.objectweb.asm.tree.LabelNode());
            for (var insn : m.instructions) {
                if (afterSuper && insn.getOpcode() != Opcodes.RETURN && !(insn instanceof org.objectweb.asm.tree.FrameNode)) init.add(insn.clone(labels));
                if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL && call.name.equals("<init>")) afterSuper = true;
            }
            if (init.size() == 0) continue;
            for (MethodNode ctor : target.methods) {
                if (!ctor.name.equals("<init>") || callsThis(ctor, target.name)) continue;
                for (var insn : ctor.instructions.toArray()) {
                    if (insn.getOpcode() == Opcodes.RETURN) {
                        Map<org.objectweb.asm.tree.LabelNode, org.objectweb.asm.tree.LabelNode> copy = new HashMap<>();
                        labels.keySet().forEach(l -> copy.put(labels.get(l), new org.objectweb.asm.tree.LabelNode()));
                        InsnList again = new InsnList();
                        for (var i : init) again.add(i.clone(copy));
                        ctor.instructions.insertBefore(insn, again);
                    }
                }
            }
        }
    }

    private static boolean callsThis(MethodNode ctor, String owner) {
        for (var insn : ctor.instructions) {
            if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL && call.name.equals("<init>")) {
                return call.owner.equals(owner);
            }
        }
        return false;
    }

    /** The access itself: read or write the field, or call the method (a constructor for "<init>"). */
    private static InsnList body(String target, MethodNode m, Access a, boolean isStatic) {
        InsnList code = new InsnList();
        Type[] args = Type.getArgumentTypes(m.desc);
        Type ret = Type.getReturnType(m.desc);
        boolean construct = a.invoker() && a.member().equals("<init>");
        if (construct) {
            code.add(new TypeInsnNode(Opcodes.NEW, target));
            code.add(new InsnNode(Opcodes.DUP));
        } else if (!isStatic) {
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        }
        int slot = isStatic ? 0 : 1;
        for (Type arg : args) {
            code.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
            slot += arg.getSize();
        }
        if (construct) {
            code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, target, "<init>",
                    Type.getMethodDescriptor(Type.VOID_TYPE, args), false));
        } else if (a.invoker()) {
            code.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL, target, a.member(), m.desc, false));
        } else if (args.length == 0) {
            code.add(new FieldInsnNode(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target, a.member(), ret.getDescriptor()));
        } else {
            code.add(new FieldInsnNode(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target, a.member(), args[0].getDescriptor()));
        }
        code.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
        return code;
    }
}
