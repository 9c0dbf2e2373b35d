import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step for an Android app built with Maven (no Android Gradle plugin, no SDK).
 * Run with the Java single-file launcher:  java build-tools/AarPrep.java key=value ...
 *
 *  aars=DIR          AAR (and jar) files of the main class path (maven-dependency-plugin copy-dependencies);
 *                    any of them that still uses the old support library (android/support/...) is run through
 *                    Jetifier first, if its jars are on this program's class path (java -cp 'DIR/*' AarPrep.java);
 *                    a jetified plain jar is extracted into classes=, ahead of the original jar on the class path
 *  testAars=DIR      AAR files of the test class path (may include the main ones; those are skipped)
 *  work=DIR          where every AAR is extracted, one sub-folder each
 *  classes=DIR       classes.jar (+ libs/*.jar) of the main AARs are extracted here (target/classes)
 *  testClasses=DIR   same for the test-only AARs (target/test-classes)
 *  res=DIR           the app's own res folder (highest priority)
 *  assets=DIR        the app's assets folder (packed into the resources apk, if it exists)
 *  manifest=FILE     the app's AndroidManifest.xml
 *  framework=FILE    android.jar or framework-res.apk for aapt -I
 *  gen=DIR           R.java output (app package + one per AAR package that has resources)
 *  apk=FILE          compiled resources (aapt -F)
 *  testConfig=FILE   com/android/tools/test_config.properties for Robolectric (binary resources mode)
 *  maxApi=29         resource folders qualified -vNN with NN > maxApi are dropped, and android: attributes the
 *                    framework does not define are removed (aapt v1 against an API-29 framework cannot link them)
 *  patch=true        (default) all fixes; patch=false: leave the AARs' res as they are; patch=syntax: only the
 *                    aapt2-to-aapt1 syntax fixes (<id>, format= on android: attrs, @macro, % dimens, @id forward refs)
 *  aapt=aapt         the aapt executable
 */
public class AarPrep {
    static Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        Path aars = Paths.get(req("aars")), work = Paths.get(req("work"));
        Path classes = Paths.get(req("classes"));
        int maxApi = Integer.parseInt(opt.getOrDefault("maxApi", "29"));
        Files.createDirectories(work);

        List<Path> mainAars = list(aars);
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> testOnly = new ArrayList<>();
        if (opt.containsKey("testAars") && Files.isDirectory(Paths.get(opt.get("testAars"))))
            for (Path p : list(Paths.get(opt.get("testAars"))))
                if (!mainNames.contains(p.getFileName().toString())) testOnly.add(p);

        Set<String> frameworkAttrs = frameworkAttrs();
        List<Path> resDirs = new ArrayList<>();
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        for (Path jar : listJars(aars)) {
            if (!usesSupportLibrary(jar)) continue;
            Path j = jetify(jar, work);
            unzip(j, classes, n -> n.endsWith(".class"));
        }
        for (Path aar0 : mainAars) {
            Path aar = usesSupportLibrary(aar0) ? jetify(aar0, work) : aar0;
            Path dir = extract(aar, work);
            unpackClasses(dir, classes);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                String patch = opt.getOrDefault("patch", "true");
                if (!patch.equals("false")) patchRes(res, maxApi, patch.equals("syntax") ? Set.of() : frameworkAttrs, patch.equals("syntax"));
                resDirs.add(res);
            }
            // an R class only for packages that have resources (R.txt non-empty, or no R.txt but a res/ folder):
            // aapt v1 writes every resource id into every R.java, so each one costs ~3 MB of source
            Path rtxt = dir.resolve("R.txt");
            boolean needsR = Files.exists(rtxt) ? Files.size(rtxt) > 0 : resDirs.contains(res);
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            if (pkg != null && needsR) packages.add(pkg);
        }
        if (!testOnly.isEmpty()) {
            Path testClasses = Paths.get(req("testClasses"));
            for (Path aar : testOnly) unpackClasses(extract(aar, work), testClasses);
        }

        // aapt: app res first (wins), then the libraries as overlays
        Path manifest = Paths.get(req("manifest")), gen = Paths.get(req("gen")), apk = Paths.get(req("apk"));
        String appPkg = manifestPackage(manifest);
        packages.remove(appPkg);
        Files.createDirectories(gen);
        Files.createDirectories(apk.toAbsolutePath().getParent());
        List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "-M", manifest.toString(), "-I", req("framework"),
                "-J", gen.toString(), "-F", apk.toString()));
        if (opt.containsKey("res") && Files.isDirectory(Paths.get(opt.get("res")))) { cmd.add("-S"); cmd.add(opt.get("res")); }
        if (opt.containsKey("assets") && Files.isDirectory(Paths.get(opt.get("assets")))) { cmd.add("-A"); cmd.add(opt.get("assets")); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        run(cmd);
        if (!STYLEABLE_ALIASES.isEmpty()) addStyleableAliases(gen);

        if (opt.containsKey("testConfig")) {
            Path tc = Paths.get(opt.get("testConfig"));
            Files.createDirectories(tc.toAbsolutePath().getParent());
            Properties p = new Properties();
            p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
            p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
            p.setProperty("android_custom_package", appPkg);
            try (Writer w = Files.newBufferedWriter(tc)) { p.store(w, "written by AarPrep"); }
        }
        System.out.println("AarPrep: " + mainAars.size() + " AARs (" + resDirs.size() + " with res), "
                + testOnly.size() + " test-only AARs, R for " + appPkg + " + " + packages.size() + " library packages");
    }

    static List<Path> listJars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList());
        }
    }

    static final byte[] SUPPORT_CLASS = "android/support/".getBytes(), SUPPORT_XML = "android.support.".getBytes();

    /**
     * true if the jar's classes, or the AAR's classes.jar / XML, name the pre-AndroidX support library, and the
     * artifact does not itself ship classes under android/support/ (androidx core and media keep a few such
     * AIDL/parcelable classes on purpose; they must not be jetified).
     */
    static boolean usesSupportLibrary(Path f) throws IOException {
        boolean[] found = new boolean[2]; // [0] references, [1] defines
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(f)))) {
            scan(in, f.toString().endsWith(".aar"), found);
        }
        return found[0] && !found[1];
    }

    static void scan(ZipInputStream in, boolean aar, boolean[] found) throws IOException {
        ZipEntry e;
        while ((e = in.getNextEntry()) != null) {
            String n = e.getName();
            if (n.endsWith(".class")) {
                if (n.startsWith("android/support/")) found[1] = true;
                else if (contains(in.readAllBytes(), SUPPORT_CLASS)) found[0] = true;
            }
            else if (aar && n.endsWith(".jar")) scan(new ZipInputStream(new ByteArrayInputStream(in.readAllBytes())), false, found);
            else if (aar && n.endsWith(".xml") && contains(in.readAllBytes(), SUPPORT_XML)) found[0] = true;
        }
    }

    static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    static Object jetifier;

    /** Runs Jetifier (com.android.tools.build.jetifier:jetifier-processor, by reflection) on one AAR or jar. */
    static Path jetify(Path in, Path work) throws Exception {
        Path out = work.resolve("jetified").resolve(in.getFileName().toString());
        Files.createDirectories(out.getParent());
        Files.deleteIfExists(out);
        Class<?> processor;
        try {
            processor = Class.forName("com.android.tools.build.jetifier.processor.Processor");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(in.getFileName() + " uses android.support classes; put jetifier-processor and its"
                    + " dependencies on the class path: java -cp 'target/jetifier/*' AarPrep.java ...");
        }
        if (jetifier == null) {
            Class<?> parser = Class.forName("com.android.tools.build.jetifier.core.config.ConfigParser");
            Class<?> config = Class.forName("com.android.tools.build.jetifier.core.config.Config");
            Object cfg = parser.getMethod("loadDefaultConfig").invoke(parser.getField("INSTANCE").get(null));
            Object companion = processor.getField("Companion").get(null);
            // config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing, allowAmbiguousPackages, stripSignatures, dataBindingVersion
            jetifier = companion.getClass().getMethod("createProcessor3", config, boolean.class, boolean.class, boolean.class,
                    boolean.class, boolean.class, String.class).invoke(companion, cfg, false, false, true, false, true, null);
        }
        Class<?> mapping = Class.forName("com.android.tools.build.jetifier.processor.FileMapping");
        Object m = mapping.getConstructor(File.class, File.class).newInstance(in.toFile(), out.toFile());
        processor.getMethod("transform2", Set.class, boolean.class, boolean.class).invoke(jetifier, Set.of(m), true, false);
        if (!Files.exists(out)) throw new IllegalStateException("Jetifier wrote nothing for " + in);
        System.out.println("AarPrep: jetified " + in.getFileName());
        return out;
    }

    static String req(String k) { String v = opt.get(k); if (v == null) throw new IllegalArgumentException("missing " + k + "="); return v; }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    /** Extracts the AAR into work/<file name without .aar>, afresh each time (patching is not idempotent-safe otherwise). */
    static Path extract(Path aar, Path work) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve(name);
        deleteTree(dir);
        Files.createDirectories(dir);
        unzip(aar, dir, n -> true);
        return dir;
    }

    static void unpackClasses(Path aarDir, Path out) throws IOException {
        Files.createDirectories(out);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
        for (Path j : jars) unzip(j, out, n -> !n.startsWith("META-INF/") || n.startsWith("META-INF/services/"));
    }

    static void unzip(Path zip, Path dest, java.util.function.Predicate<String> keep) throws IOException {
        Path root = dest.toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (!keep.test(e.getName())) continue;
                Path t = root.resolve(e.getName()).normalize();
                if (!t.startsWith(root)) throw new IOException("bad entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(t); continue; }
                Files.createDirectories(t.getParent());
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    static final Pattern PKG = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);
    static String manifestPackage(Path m) throws IOException {
        if (!Files.exists(m)) return null;
        Matcher x = PKG.matcher(Files.readString(m));
        return x.find() ? x.group(1) : null;
    }

    /** android:attr names the -I framework defines (from `aapt dump resources`). Empty set = no attribute stripping. */
    static Set<String> frameworkAttrs() throws Exception {
        Set<String> s = new HashSet<>();
        Process p = new ProcessBuilder(opt.getOrDefault("aapt", "aapt"), "dump", "resources", req("framework")).redirectErrorStream(true).start();
        Pattern a = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String l; while ((l = r.readLine()) != null) { Matcher m = a.matcher(l); if (m.find()) s.add(m.group(1)); }
        }
        p.waitFor();
        return s;
    }

    static final Pattern API_QUAL = Pattern.compile("-v(\\d+)$");
    static final Pattern ATTR_DECL = Pattern.compile("\\s*<attr name=\"android:([A-Za-z0-9_]+)\"[^>]*?/>");
    static final Pattern ITEM = Pattern.compile("\\s*<item name=\"android:([A-Za-z0-9_]+)\"[^>]*?(?:/>|>.*?</item>)", Pattern.DOTALL);
    static final Pattern XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");

    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable name=\"([^\"]+)\">(.*?)</declare-styleable>", Pattern.DOTALL);
    static final Set<String> STYLEABLE_ALIASES = new TreeSet<>();
    static final Pattern MACRO_DEF = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">\\s*([0-9.]+%p?)\\s*</dimen>");
    static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr format=\"[^\"]*\" name=\"(android:[A-Za-z0-9_]+)\"");

    /** Makes library resources (written for aapt2 and newer platforms) linkable by aapt v1 against an older framework. */
    static void patchRes(Path res, int maxApi, Set<String> fw, boolean syntaxOnly) throws IOException {
        if (!syntaxOnly) try (Stream<Path> s = Files.list(res)) {
            for (Path d : s.collect(Collectors.toList())) {
                Matcher m = API_QUAL.matcher(d.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > maxApi) deleteTree(d);
            }
        }
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        // aapt2 <macro> resources (material 1.8+): inline them, aapt v1 has no such type
        Map<String, String> macros = new HashMap<>();
        for (Path x : xmls) {
            if (!x.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO_DEF.matcher(Files.readString(x));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path x : xmls) {
            String t = Files.readString(x), o = t;
            if (!macros.isEmpty()) {
                t = MACRO_DEF.matcher(t).replaceAll("");
                for (int i = 0; i < 10 && t.contains("@macro/"); i++) {
                    Matcher m = MACRO_REF.matcher(t);
                    StringBuilder b = new StringBuilder();
                    while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                    m.appendTail(b);
                    t = b.toString();
                }
            }
            boolean values = x.getParent().getFileName().toString().startsWith("values");
            if (values) {
                // aapt2-only syntax that aapt v1 rejects
                t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
                t = ANDROID_ATTR_FORMAT.matcher(t).replaceAll("<attr name=\"$1\"");
                t = FRACTION_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                if (!fw.isEmpty()) {
                    // an unknown android:X inside <declare-styleable name="S"> becomes a local attr compat_android_X;
                    // R.styleable.S_android_X is added back after aapt as an alias (library code reads it)
                    Matcher sm = STYLEABLE.matcher(t);
                    StringBuilder sb = new StringBuilder();
                    while (sm.find()) {
                        String s = sm.group(1);
                        Matcher am = ATTR_DECL.matcher(sm.group(2));
                        StringBuilder ab = new StringBuilder();
                        while (am.find()) {
                            String ax = am.group(1);
                            if (fw.contains(ax)) { am.appendReplacement(ab, Matcher.quoteReplacement(am.group())); continue; }
                            STYLEABLE_ALIASES.add(s + "_android_" + ax + "=" + s + "_compat_android_" + ax);
                            am.appendReplacement(ab, Matcher.quoteReplacement("<attr name=\"compat_android_" + ax
                                    + "\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"/>"));
                        }
                        am.appendTail(ab);
                        sm.appendReplacement(sb, Matcher.quoteReplacement(sm.group().replace(sm.group(2), ab.toString())));
                    }
                    sm.appendTail(sb);
                    t = sb.toString();
                    t = replace(t, ATTR_DECL, fw);
                    t = replace(t, ITEM, fw);
                }
            } else {
                // aapt v1 does not see ids that are only declared (@+id) further down or in another overlay file
                t = t.replace("=\"@id/", "=\"@+id/");
                if (!fw.isEmpty()) t = replace(t, XML_ATTR, fw);
            }
            if (!t.equals(o)) Files.writeString(x, t);
        }
    }

    static String replace(String t, Pattern p, Set<String> fw) {
        Matcher m = p.matcher(t);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, fw.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(b);
        return b.toString();
    }

    /** R.styleable.S_android_X fields for the android attrs aapt could not link (see patchRes). */
    static void addStyleableAliases(Path gen) throws IOException {
        List<Path> rs;
        try (Stream<Path> s = Files.walk(gen)) { rs = s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList()); }
        for (Path r : rs) {
            String t = Files.readString(r);
            StringBuilder add = new StringBuilder();
            for (String a : STYLEABLE_ALIASES) {
                String name = a.substring(0, a.indexOf('=')), target = a.substring(a.indexOf('=') + 1);
                Matcher v = Pattern.compile("int " + target + "\\s*=\\s*(\\d+);").matcher(t);
                if (v.find() && !Pattern.compile("int " + name + "\\s*=").matcher(t).find())
                    add.append("        public static final int ").append(name).append("=").append(v.group(1)).append(";\n");
            }
            if (add.length() == 0) continue;
            int i = t.indexOf("public static final class styleable {");
            if (i < 0) continue;
            int j = t.indexOf('\n', i) + 1;
            Files.writeString(r, t.substring(0, j) + add + t.substring(j));
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println(out);
            throw new RuntimeException("aapt failed (rc=" + rc + "): " + String.join(" ", cmd.subList(0, Math.min(cmd.size(), 12))) + " ...");
        }
    }
}
