/*
 * Runs main to walk the archives and route each entry by its path, holding aar-classes.jar open
 * for the whole run. Each inner jar is read fully into memory and passed to repack. repack writes
 * the per-jar copy, then adds to the shared merged jar only the class paths that the shared set
 * has not seen yet. Sorting the archives makes that first-wins choice depend only on their file
 * names.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step: opens every .aar in a folder and writes, under the output folder,
 * jars/NAME.jar (its classes.jar and libs/*.jar, re-packed without entries javac refuses),
 * res/NAME/ (its res folder, for aapt), manifests/NAME.xml and aar-classes.jar (all classes merged).
 * Run with the JDK's source launcher: java build-tools/AarExtract.java IN_DIR OUT_DIR
 */
public class AarExtract {
    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out.resolve("jars"));
        Files.createDirectories(out.resolve("manifests"));
        Set<String> merged = new HashSet<>();
        File[] aars = in.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // listFiles returns files in no fixed order, so sorting by path makes the same duplicate
        // class win in aar-classes.jar on every run.
        Arrays.sort(aars);
        try (ZipOutputStream all = new ZipOutputStream(new FileOutputStream(out.resolve("aar-classes.jar").toFile()))) {
            for (File aar : aars) {
                String name = aar.getName().replaceAll("\\.aar$", "");
                try (ZipFile zip = new ZipFile(aar)) {
                    // Counts this aar's inner jars so each gets its own name. The first becomes
                    // NAME.jar, and n++ then gives NAME-2.jar, NAME-3.jar and so on, in the aar's
                    // entry order.
                    int n = 0;
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String p = e.getName();
                        if (e.isDirectory()) continue;
                        if (p.equals("classes.jar") || (p.startsWith("libs/") && p.endsWith(".jar"))) {
                            byte[] jar = zip.getInputStream(e).readAllBytes();
                            repack(jar, out.resolve("jars").resolve(name + (n++ == 0 ? "" : "-" + n) + ".jar"), all, merged);
                        } else if (p.startsWith("res/")) {
                            // substring(4) drops the leading res/, so res/values/strings.xml lands
                            // at res/NAME/values/strings.xml. The parent folders are made here
                            // because only jars and manifests exist up front.
                            Path target = out.resolve("res").resolve(name).resolve(p.substring(4));
                            Files.createDirectories(target.getParent());
                            Files.write(target, zip.getInputStream(e).readAllBytes());
                        } else if (p.equals("AndroidManifest.xml")) {
                            Files.write(out.resolve("manifests").resolve(name + ".xml"), zip.getInputStream(e).readAllBytes());
                        }
                    }
                }
            }
        }
    }

    static void repack(byte[] jar, Path target, ZipOutputStream all, Set<String> merged) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar));
             ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(target.toFile()))) {
            // ZipOutputStream rejects a second entry with the same name, so for a name repeated
            // within one jar only the first copy is kept.
            Set<String> seen = new HashSet<>();
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String p = e.getName();
                // Directory entries, names containing .. and names starting with / are left out of
                // both outputs.
                if (e.isDirectory() || p.contains("..") || p.startsWith("/") || !seen.add(p)) continue;
                byte[] data = zin.readAllBytes();
                zout.putNextEntry(new ZipEntry(p));
                zout.write(data);
                // Only class files go into the merged jar. merged.add returns false for a path an
                // earlier jar already gave, so the first copy in sorted aar order is the one kept.
                if (p.endsWith(".class") && merged.add(p)) {
                    all.putNextEntry(new ZipEntry(p));
                    all.write(data);
                }
            }
        }
    }
}
