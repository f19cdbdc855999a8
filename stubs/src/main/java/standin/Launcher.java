/*
 * Unlike the game, every event here is fired by hand by this host. Each action runs on the client
 * or server thread through waitFor, which blocks the caller until the task ends or 30 seconds
 * pass, so input lines are taken strictly in order.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_2540;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.class_7157;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.class_9779;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for the game (host: plain stand-in). Loads every mod whose fabric.mod.json is on the classpath, runs an
 * integrated server with one flat world and a client, each on its own thread, and plays a player's actions read one
 * a line from standard input, printing what the player would see.
 */
public final class Launcher {
    private static final String LOCAL = "Player";
    private static final PacketSender SENDER = new PacketSender() {};
    private static final class_634 CLIENT_HANDLER = new class_634();
    private static final class_7157 REGISTRY_ACCESS = new class_7157() {};

    private final PrintStream out;
    private final MinecraftServer server = new MinecraftServer();
    private final class_3218 world = new class_3218(this::spawned);
    private final class_310 client = new class_310(this::screenChanged);
    private final Map<String, class_3244> connections = new ConcurrentHashMap<>();
    private volatile CommandDispatcher<FabricClientCommandSource> commands;
    private List<String> lastHud = List.of();

    public Launcher(PrintStream out) { this.out = out; }

    public static void main(String[] args) throws Exception {
        Launcher game = new Launcher(System.out);
        game.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank()) continue;
            try {
                game.act(line.trim());
            } catch (Exception e) {
                System.out.println("[error] " + line.trim() + ": " + e);
            }
        }
        System.exit(0);
    }

    /** Loads the mods, starts the server and client threads, and joins the local player at 0 64 0. */
    public void start() throws Exception {
        loadMods();
        ClientPlayNetworking.connection = this::send;
        thread("Server thread", () -> {
            try {
                // The server thread has no tick of its own; it only runs queued tasks, so server
                // events fire only when this host queues them.
                run(server.tasks.take());
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        thread("Render thread", this::clientTick);
        join(LOCAL, 0, 64, 0, false);
    }

    /** One action, as the README lists them; returns once the game has taken it. */
    public void act(String line) throws Exception {
        String[] words = line.split("\\s+");
        String[] parts = line.split("\\s+", 3);
        String rest = parts.length > 2 ? parts[2] : "";
        switch (words[0]) {
            case "press" -> {
                int code = Character.toUpperCase(words[1].charAt(0));
                onClient(() -> KeyBindingHelper.KEYS.stream().filter(k -> k.code == code).forEach(k -> k.pressed = true));
                // The empty task waits one more tick, so the END_CLIENT_TICK that saw the key
                // pressed has run before act returns; a press lasts just that one tick.
                onClient(() -> {});
            }
            case "join" -> join(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]),
                words.length > 5 && words[5].equals("spectator"));
            case "leave" -> leave();
            case "screen" -> onClient(() -> printScreen(client.field_1755));
            case "set" -> onClient(() -> set(words[1], rest));
            case "save", "close" -> onClient(() -> closeSettings(words[0].equals("save")));
            case "send" -> onClient(() -> ClientPlayNetworking.send(payload(words[1], rest)));
            case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("unknown action");
                onClient(() -> command(line.substring(1)));
            }
        }
    }

    private void loadMods() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Object> mains = new ArrayList<>(), clients = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod = json(url).getAsJsonObject();
            String id = mod.get("id").getAsString();
            FabricLoader.getInstance().mods.put(id, new ModContainer(new ModMetadata(new Version(mod.get("version").getAsString()))));
            URL lang = loader.getResource("assets/" + id + "/lang/en_us.json");
            if (lang != null) json(lang).getAsJsonObject().entrySet().forEach(e -> class_5250.LANGUAGE.put(e.getKey(), e.getValue().getAsString()));
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null) continue;
            if (entrypoints.has("main")) for (JsonElement e : entrypoints.getAsJsonArray("main")) mains.add(entrypoint(loader, e));
            if (entrypoints.has("client")) for (JsonElement e : entrypoints.getAsJsonArray("client")) clients.add(entrypoint(loader, e));
            out.println("[loader] " + id + " " + mod.get("version").getAsString());
        }
        for (Object main : mains) ((ModInitializer) main).onInitialize();
        for (Object clientMain : clients) ((ClientModInitializer) clientMain).onInitializeClient();
    }

    private static JsonElement json(URL url) throws Exception {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /** The kotlin adapter hands out an object's INSTANCE; the default one makes a new instance. */
    private static Object entrypoint(ClassLoader loader, JsonElement entry) throws Exception {
        JsonObject spec = entry.isJsonObject() ? entry.getAsJsonObject() : null;
        Class<?> type = Class.forName(spec != null ? spec.get("value").getAsString() : entry.getAsString(), true, loader);
        boolean kotlin = spec != null && spec.has("adapter") && spec.get("adapter").getAsString().equals("kotlin");
        // Only the kotlin adapter's INSTANCE field and a public no-argument constructor are
        // handled; Fabric's default adapter also accepts the Class::member form, which this host
        // does not.
        return kotlin ? type.getField("INSTANCE").get(null) : type.getConstructor().newInstance();
    }

    private void thread(String name, Runnable loop) {
        Thread thread = new Thread(() -> { while (true) loop.run(); }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            out.println("[error] " + Thread.currentThread().getName() + ": " + t);
        }
    }

    /** One client tick, 20 a second: queued tasks, END_CLIENT_TICK, keys released, then the HUD while no screen is open. */
    private void clientTick() {
        long end = System.nanoTime() + 50_000_000L;
        // Only tasks queued before the tick began are run, so a task that queues another leaves it
        // for the next tick.
        for (int queued = client.tasks.size(); queued > 0; queued--) run(client.tasks.poll());
        run(() -> ClientTickEvents.END_CLIENT_TICK.listeners.forEach(l -> l.onEndTick(client)));
        KeyBindingHelper.KEYS.forEach(k -> k.pressed = false);
        if (client.field_1755 == null) run(this::renderHud);
        // Sleeps out the rest of 50 ms; a tick that overran is not caught up, since a negative
        // park returns at once.
        LockSupport.parkNanos(end - System.nanoTime());
    }

    private void renderHud() {
        class_332 context = new class_332();
        HudRenderCallback.EVENT.listeners.forEach(l -> l.onHudRender(context, new class_9779()));
        // The HUD is printed only when what is drawn differs from the last print, so a steady HUD
        // appears once.
        if (context.drawn.equals(lastHud)) return;
        lastHud = context.drawn;
        out.println("[hud]" + (lastHud.isEmpty() ? " nothing drawn" : ""));
        lastHud.forEach(l -> out.println("  " + l));
    }

    private void onClient(Runnable task) throws Exception { waitFor(client::execute, task); }

    private void onServer(Runnable task) throws Exception { waitFor(server, task); }

    private static void waitFor(Executor executor, Runnable task) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        // A task that throws surfaces here wrapped in ExecutionException; one not done in 30 s
        // gives a TimeoutException while the task may still run later.
        done.get(30, TimeUnit.SECONDS);
    }

    /** A player joins the server; the local player also gets its client commands and the client's JOIN, in the game's order. */
    private void join(String name, int x, int y, int z, boolean spectator) throws Exception {
        onServer(() -> {
            class_3222 player = new class_3222(name, world, x + 0.5, y, z + 0.5, (text, overlay) -> message(name, text, overlay));
            player.spectator = spectator;
            class_3244 handler = new class_3244(player);
            connections.put(name, handler);
            server.players.add(player);
            ServerPlayConnectionEvents.JOIN.listeners.forEach(l -> l.onPlayReady(handler, SENDER, server));
        });
        // Other players exist only on the server side; no client events fire for them.
        if (!name.equals(LOCAL)) return;
        onClient(() -> {
            CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.listeners.forEach(l -> l.register(dispatcher, REGISTRY_ACCESS));
            commands = dispatcher;
            client.field_1724 = new class_746((text, overlay) -> message(LOCAL, text, overlay));
            ClientPlayConnectionEvents.JOIN.listeners.forEach(l -> l.onPlayReady(CLIENT_HANDLER, SENDER, client));
        });
    }

    /** The local player leaves the world: the client disconnects, then the server drops the player. */
    private void leave() throws Exception {
        onClient(() -> {
            ClientPlayConnectionEvents.DISCONNECT.listeners.forEach(l -> l.onPlayDisconnect(CLIENT_HANDLER, client));
            client.field_1724 = null;
            commands = null;
        });
        onServer(() -> {
            // Only the local player is ever dropped; others stay until the host exits.
            class_3244 handler = connections.remove(LOCAL);
            server.players.remove(handler.field_14140);
            ServerPlayConnectionEvents.DISCONNECT.listeners.forEach(l -> l.onPlayDisconnect(handler, server));
        });
    }

    private void command(String input) {
        FabricClientCommandSource source = text -> message(LOCAL, text, false);
        try {
            if (commands == null) throw new IllegalStateException("not in a world");
            commands.execute(input, source);
        } catch (Exception e) {
            out.println("[chat → " + LOCAL + "] Unknown or incomplete command: /" + input);
        }
        // Typed in the chat screen, which closes itself once the command is sent, and with it a screen the command opened.
        if (client.field_1755 != null) client.method_1507(null);
    }

    /** A client-to-server packet: encoded with its registered codec, decoded on the server thread, handed to its receiver. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void send(class_8710 payload) {
        class_8710.class_9154<?> id = payload.method_56479();
        class_9139 codec = PayloadTypeRegistry.playC2S().codecs.get(id);
        ServerPlayNetworking.PlayPayloadHandler handler = ServerPlayNetworking.RECEIVERS.get(id);
        if (codec == null || handler == null) throw new IllegalStateException("no codec or receiver for " + id.id());
        class_2540 buf = new class_2540();
        codec.encode(buf, payload);
        out.println("[packet → server] " + id.id() + " from " + LOCAL);
        class_3222 player = connections.get(LOCAL).field_14140;
        // The same buffer object is decoded on the server thread, so no bytes leave the process,
        // unlike the game's network.
        server.execute(() -> handler.receive((class_8710) codec.decode(buf), new ServerPlayNetworking.Context() {
            public class_3222 player() { return player; }
            public MinecraftServer server() { return server; }
        }));
    }

    /** A payload as the client would build it, written in the mod's wire format and decoded by its codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private class_8710 payload(String path, String text) {
        class_2540 buf = new class_2540();
        // The host writes these payloads itself instead of through the mod's code, so a change to
        // the mod's wire format must be matched here.
        if (path.equals("summon")) {
            String[] names = text.split("\\s+");
            buf.method_10804(names.length);
            for (String name : names) buf.method_10814(name);
            buf.method_10814("EXACT").method_52941(0.95f);
        } else {
            buf.method_10804(1).method_10814(LocalDateTime.now().toString()).method_10814("INFO").method_10814("Launcher").method_10814(text);
        }
        for (var e : PayloadTypeRegistry.playC2S().codecs.entrySet())
            if (e.getKey().id().equals(class_2960.method_60655("voicesummon", path))) return (class_8710) ((class_9139) e.getValue()).decode(buf);
        throw new IllegalArgumentException("no payload voicesummon:" + path);
    }

    private void message(String to, class_2561 text, boolean overlay) {
        out.println("[" + (overlay ? "actionbar" : "chat") + " → " + to + "] " + render(text));
    }

    /** The text as shown, with each run that opens a URL written [like this](url). */
    static String render(class_2561 text) {
        List<Object[]> parts = new ArrayList<>();
        flatten(text, null, parts);
        StringBuilder shown = new StringBuilder();
        Object open = null;
        for (Object[] part : parts) {
            if (((String) part[0]).isEmpty()) continue;
            if (!Objects.equals(part[1], open)) {
                if (open != null) shown.append("](").append(((class_2558.class_10608) open).uri()).append(')');
                if (part[1] != null) shown.append('[');
                open = part[1];
            }
            shown.append(part[0]);
        }
        if (open != null) shown.append("](").append(((class_2558.class_10608) open).uri()).append(')');
        return shown.toString();
    }

    private static void flatten(class_2561 text, class_2558 inherited, List<Object[]> parts) {
        if (!(text instanceof class_5250 mutable)) {
            parts.add(new Object[] {text.getString(), inherited});
            return;
        }
        class_2558 click = mutable.style.clickEvent() != null ? mutable.style.clickEvent() : inherited;
        parts.add(new Object[] {mutable.content(), click});
        for (class_2561 sibling : mutable.siblings) flatten(sibling, click, parts);
    }

    private void spawned(class_1297 entity) {
        out.println("[spawn] " + entity.type.id + " at " + entity.method_24515()
            + " persistent=" + (entity instanceof class_1308 mob && mob.persistent));
    }

    private void screenChanged(class_437 screen) {
        if (screen == null) out.println("[screen] closed");
        else printScreen(screen);
    }

    private void printScreen(class_437 screen) {
        if (screen == null) {
            out.println("[screen] none");
            return;
        }
        out.println("[screen] " + screen.title.getString());
        if (!(screen instanceof ClothConfigScreen settings)) return;
        for (ConfigCategory category : settings.categories) {
            out.println("  [" + category.name.getString() + "]");
            for (AbstractConfigListEntry<?> entry : category.entries)
                out.println("    " + key(entry) + " \"" + entry.getFieldName().getString() + "\": " + entry.shown());
        }
    }

    private static String key(AbstractConfigListEntry<?> entry) {
        return entry.getFieldName() instanceof class_5250 text && text.key != null ? text.key : entry.getFieldName().getString();
    }

    private ClothConfigScreen settings() {
        if (client.field_1755 instanceof ClothConfigScreen settings) return settings;
        throw new IllegalStateException("no settings screen open");
    }

    private void set(String entryKey, String value) {
        for (ConfigCategory category : settings().categories)
            for (AbstractConfigListEntry<?> entry : category.entries)
                if (key(entry).equals(entryKey)) {
                    entry.setValue(value);
                    out.println("[screen] " + entryKey + ": " + entry.shown());
                    return;
                }
        throw new IllegalArgumentException("no entry " + entryKey);
    }

    /** Save (and quit) or close without saving; a save with an entry out of range is refused and the screen stays. */
    private void closeSettings(boolean save) {
        ClothConfigScreen settings = settings();
        if (save) {
            String error = settings.save();
            if (error != null) {
                out.println("[screen] save refused: " + error);
                return;
            }
            out.println("[screen] saved");
        }
        client.method_1507(settings.parent);
    }
}
