// Build helper (adapted from a recipe checked on these machines), run by gmavenplus-plugin in the 'initialize' phase, in Maven's own JVM (binds: project, log).
// 1. Unpacks every AAR dependency into target/aars/<group>-<artifact>-<version>/.
// 2. Puts its classes.jar (and libs/*.jar) on Maven's class paths in place of the .aar,
//    with the AAR's scope, so kotlinc, javac and surefire see them like any jar.
// 3. Links AndroidManifest.xml + src/main/res + every AAR's res/ with Debian's aapt into
//    target/resources.ap_ (read by Robolectric) and writes R.java for the app and for each
//    AAR package (target/generated-sources/r, added as a compile source root).
// 4. Sets ${kotlin.common.sources} for expect/actual (see the end).
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'
def extra = [], resDirs = [], packages = [] as SortedSet

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def f = new File(dir, e.name)
            f.parentFile.mkdirs()
            f.withOutputStream { it << zip.getInputStream(e) }
            // Debian's aapt is aapt1: it knows <item type="id"> but not aapt2's <id> tag, and it
            // links against API 29 framework-res, which has no android:lStar (API 31).
            if (e.name ==~ /res\/values[^\/]*\/.*\.xml/) {
                f.text = f.text.replaceAll(/<id name="([^"]*)"\s*\/>/, '<item name="$1" type="id"/>')
                               .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
            }
        }
        zip.close()
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) classes.withOutputStream { new java.util.zip.ZipOutputStream(it).close() }
    a.file = classes
    a.artifactHandler = handler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-libs-${j.name}", a.version, a.scope, 'jar', null, handler)
        x.file = j
        extra << x
    }
    if (new File(dir, 'res').isDirectory()) resDirs << new File(dir, 'res')
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/) : null
    if (pkg) packages << pkg[0][1]
}
if (extra) project.resolvedArtifacts = new LinkedHashSet(project.artifacts + extra)

def rGen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appRes = new File(project.basedir, 'src/main/res')
def inputs = [manifest, project.file]                            // pom.xml: the AAR set
if (appRes.isDirectory()) appRes.eachFileRecurse { inputs << it }
if (!apk.exists() || inputs.any { it.lastModified() > apk.lastModified() }) {
    rGen.mkdirs()
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
               '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
               '-J', rGen.path, '-F', apk.path]
    if (appRes.isDirectory()) cmd += ['-S', appRes.path]          // app resources win over AARs'
    resDirs.each { cmd += ['-S', it.path] }
    if (packages) cmd += ['--extra-packages', packages.join(':')]
    def p = cmd.execute()
    def err = new StringBuffer()
    p.consumeProcessErrorStream(err)
    p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException("aapt failed: ${err}")
    // src/main/java/com/evratro/R.java is the app's own R, with its fixed ids: aapt's copy is not compiled.
    new File(rGen, 'com/evratro/R.java').delete()
    log.info("aapt: ${resDirs.size()} AAR res dirs, R.java for ${packages.size() + 1} packages")
}
project.addCompileSourceRoot(rGen.path)

// 4. expect/actual in one module: kotlinc's -Xcommon-sources wants files, not folders, so list
//    the .kt files under src/main/common for <arg>-Xcommon-sources=${kotlin.common.sources}</arg>.
def common = new File(project.basedir, 'src/main/common')
def commonFiles = []
if (common.isDirectory()) common.eachFileRecurse { if (it.name.endsWith('.kt')) commonFiles << it.path }
// Res and its drawable accessors are read by common code, so they are common sources too.
def gen = 'src/main/java/ixvonor/composeapp/generated/resources'
['Res.kt', 'Drawable0_commonMain.kt'].each { commonFiles << new File(project.basedir, "$gen/$it").path }
project.properties['kotlin.common.sources'] = commonFiles.sort().join(',')
