/*
 * Turns the AAR libraries under target/aar into inputs that aapt v1 accepts, compiles the app's
 * resources with them, and then rewrites the generated R classes. main runs the steps in a fixed
 * order. unpack copies classes and rewrites library XML through patch. writePublic reads the
 * checked-in R.java to emit public.xml. aapt then reads every resource directory at once, and
 * trimR cuts each library R.java down. The static base and target paths are set at the start of
 * main and read by writePublic, so main must run before any other method.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources (java build/AndroidResources.java BASEDIR FRAMEWORK_RES_APK):
 * unpacks the AARs that maven-dependency-plugin copied (classes onto the class path, res/ patched for aapt v1),
 * pins the app's resources to the checked-in R.java ids (public.xml), runs Debian's aapt v1 into
 * target/resources.ap_, keeps each library R to the symbols of its R.txt, and tells Robolectric where the
 * resources are.
 */
public class AndroidResources {
    /**
     * Both are set once at the start of main. base is absolute, so every path derived from it and
     * written to a file is absolute too.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path resRoot = target.resolve("aar-res");
        // Cleared on each run so that res from an AAR no longer under target/aar/main does not
        // linger as an aapt input.
        deleteTree(resRoot);
        Set<String> mainAars = new TreeSet<>();
        List<String> resDirs = new ArrayList<>();
        Map<String, Path> rTxt = new TreeMap<>();
        for (Path aar : list(target.resolve("aar/main"))) {
            mainAars.add(aar.getFileName().toString());
            // Each AAR unpacks into a directory named after its file without .aar, e.g. foo.aar
            // goes into aar-res/foo.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = resRoot.resolve(name);
            String pkg = unpack(aar, target.resolve("classes"), out);
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
            Path r = out.resolve("R.txt");
            // Only AARs with a manifest package and a non-empty R.txt get a library R. When two
            // share a package, merge keeps the first in sorted order.
            if (pkg != null && Files.exists(r) && Files.size(r) > 0) {
                rTxt.merge(pkg, r, (a, b) -> a);
            }
        }
        // Test-scope AARs only add classes to test-classes, and one whose file name is already a
        // main AAR is skipped. With no resource directory passed, its res and manifest are never
        // read.
        for (Path aar : list(target.resolve("aar/test"))) {
            if (!mainAars.contains(aar.getFileName().toString())) unpack(aar, target.resolve("test-classes"), null);
        }
        Path genRes = target.resolve("pinned-res");
        // public.xml gets its own resource directory, which is passed to aapt as a second -S after
        // src/main/res.
        writePublic(base.resolve("src/main/res"), genRes.resolve("values"));

        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -f overwrites resources.ap_, and -m puts R.java into package directories under -J. -I
        // compiles against the framework APK in args[1], and --auto-add-overlay lets a later -S
        // directory add resources that the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString(), "-S", genRes.toString()));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        // aapt also writes an R.java for each library package, with the same ids as the app's R.
        cmd.add("--extra-packages");
        cmd.add(String.join(":", rTxt.keySet()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output goes to this process's console. A non-zero exit stops the build before any
        // R.java is touched.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The app's R is the checked-in R.java; each library R keeps the symbols of its own R.txt.
        Files.delete(gen.resolve("com/welsabex/dessertrecipes/R.java"));
        for (Map.Entry<String, Path> e : rTxt.entrySet()) {
            // A package such as a.b maps to a/b/R.java under the generated sources.
            trimR(gen.resolve(e.getKey().replace('.', '/') + "/R.java"), e.getValue());
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Written after aapt has run, so the recorded resources.ap_ path names a file that exists.
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.welsabex.dessertrecipes\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n");
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting by path fixes the order of the -S directories and decides which AAR wins a
            // shared package.
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Unpacks classes.jar and libs/*.jar into classes, res/ and R.txt into resOut; returns the AAR's package. */
    static String unpack(Path aar, Path classes, Path resOut) throws IOException {
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unjar(zip.getInputStream(e), classes);
                } else if (resOut != null && n.equals("AndroidManifest.xml")) {
                    // The AAR manifest is read as text, and the first package attribute is taken.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                    if (m.find()) pkg = m.group(1);
                } else if (resOut != null && (n.startsWith("res/") || n.equals("R.txt"))) {
                    Path f = resOut.resolve(n);
                    Files.createDirectories(f.getParent());
                    // XML files go through patch; images, other files and R.txt are copied
                    // unchanged.
                    if (n.endsWith(".xml")) Files.writeString(f, patch(n, read(zip.getInputStream(e))));
                    else Files.copy(zip.getInputStream(e), f, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // null when no resource directory was given or when the manifest has no package attribute.
        return pkg;
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Skipping the jar manifest and signature files keeps one jar's signature data out of
            // the shared class directory.
            if (e.isDirectory() || e.getName().matches("META-INF/(MANIFEST\\.MF|.*\\.(SF|RSA|DSA))")) continue;
            Path f = classes.resolve(e.getName());
            Files.createDirectories(f.getParent());
            // Files.copy reads only the current entry, and it replaces a file that an earlier jar
            // already wrote.
            Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable[^>]*>(.*?)</declare-styleable>", Pattern.DOTALL);
    /**
     * Group 1 is the attribute name. The match runs to a self-closing /> or across a body to its
     * closing </attr>.
     */
    static final Pattern ATTR = Pattern.compile("<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

    /** The changes aapt v1 needs in newer library resources. */
    static String patch(String name, String xml) {
        if (name.startsWith("res/values")) {
            // A bare <id name="x"/> becomes <item type="id" name="x"/>.
            xml = xml.replace("<id name=", "<item type=\"id\" name=");
            Matcher s = STYLEABLE.matcher(xml);
            StringBuilder out = new StringBuilder();
            while (s.find()) {
                // seen is kept per declare-styleable block, so an attribute repeated in two blocks
                // survives in both.
                Set<String> seen = new HashSet<>();
                Matcher a = ATTR.matcher(s.group());
                StringBuilder block = new StringBuilder();
                while (a.find()) {
                    String attr = a.group();
                    // A second <attr> with the same name in one block is dropped, e.g. two entries
                    // for x leave only the first.
                    if (!seen.add(a.group(1))) attr = "";
                    else if (a.group(1).startsWith("android:")) attr = attr.replaceFirst("\\s+format=\"[^\"]*\"", "");
                    // quoteReplacement keeps any $ or backslash in the XML from being read as a
                    // group reference.
                    a.appendReplacement(block, Matcher.quoteReplacement(attr));
                }
                a.appendTail(block);
                s.appendReplacement(out, Matcher.quoteReplacement(block.toString()));
            }
            s.appendTail(out);
            return out.toString();
        }
        // Outside values, each @id/ reference becomes @+id/, so the id is created where it is
        // used.
        return xml.replace("\"@id/", "\"@+id/");
    }

    /**
     * Maps a values element to its R class, e.g. string-array to array. Elements not listed add
     * nothing to public.xml.
     */
    static final Map<String, String> TYPES = Map.of("string", "string", "color", "color", "style", "style",
            "attr", "attr", "integer", "integer", "string-array", "array", "array", "array", "dimen", "dimen");

    /** public.xml giving every resource that src/main/res defines its id from R.java. */
    static void writePublic(Path res, Path values) throws IOException {
        Map<String, String> ids = new HashMap<>();
        String type = null;
        // type follows the last nested class seen, so a field line under class string is stored as
        // string/name.
        for (String line : Files.readAllLines(base.resolve("src/main/java/com/welsabex/dessertrecipes/R.java"))) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            Matcher f = Pattern.compile("static int (\\w+) = (0x\\w+);").matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find()) ids.put(type + "/" + f.group(1), f.group(2));
        }
        Set<String> defined = new TreeSet<>();
        Set<String> newIds = new TreeSet<>();
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The qualifier is dropped, so values-v21 counts as values and drawable-hdpi as
                // drawable.
                String dir = f.getParent().getFileName().toString().split("-")[0];
                String file = f.getFileName().toString();
                // Non-XML files such as PNGs are read as empty text, so only their file name
                // counts.
                String text = file.endsWith(".xml") ? Files.readString(f) : "";
                if (dir.equals("values")) {
                    // E.g. <style name="AppTheme.Dark"> adds style/AppTheme.Dark.
                    Matcher m = Pattern.compile("<([\\w-]+)\\s+name=\"([\\w.]+)\"").matcher(text);
                    while (m.find()) {
                        if (TYPES.containsKey(m.group(1))) defined.add(TYPES.get(m.group(1)) + "/" + m.group(2));
                    }
                    Matcher item = Pattern.compile("<item type=\"id\" name=\"(\\w+)\"").matcher(text);
                    while (item.find()) defined.add("id/" + item.group(1));
                } else {
                    // The file name up to its first dot names the resource, e.g. icon.9.png in
                    // drawable gives drawable/icon.
                    defined.add(dir + "/" + file.replaceAll("\\..*$", ""));
                }
                // An @+id in any file, values included, defines that id.
                Matcher m = Pattern.compile("@\\+id/(\\w+)").matcher(text);
                while (m.find()) {
                    defined.add("id/" + m.group(1));
                    newIds.add(m.group(1));
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each @+id name is also declared as an id item in public.xml itself.
        for (String id : newIds) xml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        for (String d : defined) {
            String[] t = d.split("/");
            // R fields use _ where names use ., so style/AppTheme.Dark looks up
            // style/AppTheme_Dark.
            String id = ids.get(t[0] + "/" + t[1].replace('.', '_'));
            // A resource absent from the checked-in R.java gets no public entry, so aapt picks its
            // id.
            if (id != null) {
                xml.append("  <public type=\"").append(t[0]).append("\" name=\"").append(t[1])
                        .append("\" id=\"").append(id).append("\"/>\n");
            }
        }
        Files.createDirectories(values);
        Files.writeString(values.resolve("public.xml"), xml.append("</resources>\n").toString());
    }

    /** Keeps in an aapt R.java only the fields that the library's R.txt lists. */
    static void trimR(Path r, Path rTxt) throws IOException {
        if (!Files.exists(r)) return;
        Set<String> keep = new HashSet<>();
        for (String line : Files.readAllLines(rTxt)) {
            // An R.txt line reads int string app_name followed by the value, so tokens 1 and 2
            // give string/app_name. int[] styleable lines give styleable/name the same way.
            String[] t = line.split(" ");
            if (t.length > 2) keep.add(t[1] + "/" + t[2]);
        }
        // Block comments are removed first so that the class and field patterns see only code.
        String text = Files.readString(r).replaceAll("(?s)/\\*.*?\\*/", "");
        Matcher pkg = Pattern.compile("package [\\w.]+;").matcher(text);
        pkg.find();
        // The rewritten file holds only the package line and the kept classes.
        StringBuilder out = new StringBuilder(pkg.group()).append("\n\npublic final class R {\n");
        // A class body ends at a newline followed by four spaces and a brace, the indentation this
        // pattern expects of aapt's nested classes.
        Matcher c = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(text);
        Pattern field = Pattern.compile("int(?:\\[\\])? (\\w+)\\s*=");
        while (c.find()) {
            out.append("    public static final class ").append(c.group(1)).append(" {\n");
            // Statements are split at semicolons, so an int[] initializer with its commas stays
            // one statement.
            for (String statement : c.group(2).split(";")) {
                Matcher f = field.matcher(statement);
                // A field is kept when its class/name pair is in R.txt. A class whose fields all
                // drop stays in the file empty.
                if (f.find() && keep.contains(c.group(1) + "/" + f.group(1))) out.append("    ").append(statement.trim()).append(";\n");
            }
            out.append("    }\n");
        }
        Files.writeString(r, out.append("}\n").toString());
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes files before the directories that hold them.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
