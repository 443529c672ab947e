// Build tool: writes an R class for each AAR in a folder, from the AAR's R.txt and its manifest package.
// aapt 1 cannot compile AAR resources, yet AndroidX code reads its own R fields at run time; each resource
// that R.txt leaves at 0x0 gets a distinct id from 0x7e000001 on (the same name keeps the same id in every R).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarR {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        // Manifest package → type → field lines; TreeMaps sort packages and type classes, and AARs
        // sharing one package fill one R.
        Map<String, Map<String, List<String>>> packages = new TreeMap<>();
        Map<String, Integer> ids = new HashMap<>();
        int next = 0x7e000001;
        // listFiles gives null for a missing or unreadable folder, and then nothing is written.
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        // Sorting by name fixes the order in which new ids are handed out and which AAR wins a
        // duplicate field.
        Arrays.sort(aars);
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml"), rtxt = zip.getEntry("R.txt");
                if (manifest == null || rtxt == null) continue;
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, manifest));
                if (!m.find()) continue;
                Map<String, List<String>> types = packages.computeIfAbsent(m.group(1), k -> new TreeMap<>());
                for (String line : read(zip, rtxt).split("\n")) {
                    // Split into at most four parts so that an array value with spaces stays whole
                    // in p[3].
                    String[] p = line.trim().split(" ", 4);
                    if (p.length < 4) continue;
                    String value = p[3];
                    // Only non-styleable ints are renumbered: "int attr color 0x0" takes the next
                    // id, "int styleable Foo_bar 0" keeps its index, and int[] values keep R.txt's
                    // numbers inside rebuilt braces.
                    if (p[0].equals("int") && !p[1].equals("styleable")) {
                        String key = p[1] + "/" + p[2];
                        // ids spans all AARs, so attr/color keeps the number it got first in every
                        // later package.
                        if (!ids.containsKey(key)) ids.put(key, next++);
                        value = "0x" + Integer.toHexString(ids.get(key));
                    } else if (p[0].equals("int[]")) {
                        value = "{" + value.replaceAll("[{}]", "") + "}";
                    }
                    // The fields are not final, so code built against them reads their values at
                    // run time.
                    String field = "public static " + p[0] + " " + p[2] + " = " + value + ";";
                    List<String> fields = types.computeIfAbsent(p[1], k -> new ArrayList<>());
                    // The first line for a name in a type class wins, and later ones are dropped.
                    if (fields.stream().noneMatch(f -> f.startsWith("public static " + p[0] + " " + p[2] + " ")))
                        fields.add(field);
                }
            }
        }
        for (Map.Entry<String, Map<String, List<String>>> pkg : packages.entrySet()) {
            StringBuilder src = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, List<String>> type : pkg.getValue().entrySet()) {
                src.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String f : type.getValue()) src.append("    ").append(f).append("\n");
                src.append("  }\n");
            }
            src.append("}\n");
            // Package a.b.c goes to <out>/a/b/c/R.java, and an existing file there is replaced.
            Path file = out.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.write(file, src.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
