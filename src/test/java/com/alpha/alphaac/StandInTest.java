package com.alpha.alphaac;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;
import standin.StandInServer;
import unnamed.PlayerData;

/**
 * Test base: each test class gets its own JVM (surefire reuseForks=false) and its own stand-in server with the plug-in,
 * in target/standin/<class name>. Tests feed it console lines (see STANDIN.md) and read what it printed.
 */
abstract class StandInTest {

    static StandInServer server;
    static File dataFolder;

    @BeforeAll
    static void startServer(TestInfo info) throws IOException {
        Path work = Path.of("target", "standin", info.getTestClass().orElseThrow().getSimpleName());
        if (Files.exists(work)) {
            try (Stream<Path> paths = Files.walk(work)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(work);
        server = StandInServer.start(new File("target/classes"), work.toFile());
        dataFolder = work.resolve("plugins/AlphaAC").toFile();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static String run(String... lines) {
        return server.run(lines);
    }

    static Main plugin() {
        return (Main) Bukkit.getPluginManager().getPlugin("AlphaAC");
    }

    static Player player(String name) {
        return Bukkit.getServer().getPlayerExact(name);
    }

    static PlayerData profile(String name) {
        return plugin().getProfile(player(name));
    }
}
