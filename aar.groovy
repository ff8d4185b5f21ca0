// Runs at the root's validate phase, before the app module builds (see README, "Build").
// Plain Maven cannot build against androidx AARs: their POMs name other AARs as jars, pin siblings with
// hard ranges, and no AAR ever reaches a class path. This script, with Maven's own resolver:
//  1. collects the app's raw dependency graph and keeps the highest version asked for anywhere
//     (the androidx POMs' own dependencyManagement included; versions the app pom manages win);
//  2. installs each AAR's classes.jar (with its libs/*.jar) into the local repository as that artifact's jar;
//  3. replaces the app's dependencies in memory with that flat list, each without transitive dependencies;
//  4. unpacks each AAR's res/ and R.txt under target/aars and writes target/aapt.sh, which the app runs at
//     generate-sources to make one resource APK and the R classes of the app and of every library.
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency as Dep
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def app = session.allProjects.find { it.artifactId == 'tensei-app' }
def system = session.container.lookup(RepositorySystem)
def repoSession = new DefaultRepositorySystemSession(session.repositorySession)
repoSession.setDependencyGraphTransformer(null)
def repos = app.remoteProjectRepositories
def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
def ga = { a -> "${a.groupId}:${a.artifactId}".toString() }

def declared = app.dependencies.collect { it.clone() }
def appManaged = [:]
app.dependencyManagement?.dependencies?.each { if (it.type != 'pom') appManaged["${it.groupId}:${it.artifactId}".toString()] = it.version }
def rank = [compile: 0, runtime: 1, provided: 2, test: 3]

def resolve = { String coords ->
    try { system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(coords), repos, null)).artifact.file }
    catch (Exception ignored) { null }
}

Map<String, String> pinned = [:]
Map<String, String> scopes = [:]
for (int round = 0; round < 8; round++) {
    def request = new CollectRequest()
    request.repositories = repos
    declared.each { d ->
        request.addDependency(new Dep(new DefaultArtifact(d.groupId, d.artifactId, d.classifier ?: '', 'pom',
                pinned[ga(d)] ?: appManaged[ga(d)] ?: d.version), d.scope ?: 'compile'))
    }
    (pinned + appManaged).each { k, v -> request.addManagedDependency(new Dep(new DefaultArtifact("$k:pom:$v"), null)) }
    def root
    try { root = system.collectDependencies(repoSession, request).root }
    catch (org.eclipse.aether.collection.DependencyCollectionException e) {
        // A hard range whose version is not served: the next round pins it to the highest asked elsewhere.
        e.result.exceptions.each { log.info("aar.groovy: ${it.message}") }
        root = e.result.root
    }
    Map<String, String> found = [:]
    scopes = [:]
    def seen = new HashSet()
    def walk
    walk = { node, String scope ->
        def a = node.artifact
        def key = ga(a)
        if (!seen.add("$key:${a.version}:$scope")) return
        if (newer(a.version, found[key])) found[key] = a.version
        if (scopes[key] == null || rank[scope] < rank[scopes[key]]) scopes[key] = scope
        node.children.each { walk(it, scope) }
    }
    root.children.each { walk(it, it.dependency.scope ?: 'compile') }
    // The androidx POMs pin their siblings in their own dependencyManagement, which Maven ignores.
    found.collect { k, v -> [k, v] }.each { k, v ->
        if (!k.startsWith('androidx.')) return
        def desc = system.readArtifactDescriptor(repoSession,
                new ArtifactDescriptorRequest(new DefaultArtifact("$k:pom:$v"), repos, null))
        desc.managedDependencies.each { m ->
            def mk = ga(m.artifact)
            if (found.containsKey(mk) && newer(m.artifact.version, found[mk])) found[mk] = m.artifact.version
        }
    }
    appManaged.each { k, v -> if (found.containsKey(k)) found[k] = v }
    // Kotlin-multiplatform androidx libraries keep their classes in a "-android" (or "-jvm") artifact that only
    // Gradle's metadata names: each one that exists joins the graph as a root of its own.
    found.keySet().toList().each { k ->
        if (!k.startsWith('androidx.') || k.endsWith('-android') || k.endsWith('-jvm')) return
        ['-android', '-jvm'].each { suffix ->
            def variant = k + suffix
            if (found.containsKey(variant) || declared.any { ga(it) == variant }) return
            if (resolve("$variant:pom:${found[k]}") == null) return
            def (g, a) = variant.split(':')
            declared << new org.apache.maven.model.Dependency(groupId: g, artifactId: a, version: found[k], scope: scopes[k])
            found[variant] = found[k]
        }
    }
    if (found == pinned) break
    pinned = found
}

def target = new File(project.basedir, 'target')
def aarDir = new File(target, 'aars')
aarDir.mkdirs()
def localBase = repoSession.localRepository.basedir
def overlays = []
def packages = []
def flat = []
pinned.keySet().sort().each { key ->
    def (g, a) = key.split(':')
    def v = pinned[key]
    def aar = resolve("$g:$a:aar:$v")
    if (aar != null) {
        def jar = new File(localBase, repoSession.localRepositoryManager.getPathForLocalArtifact(new DefaultArtifact("$g:$a:jar:$v")))
        def zip = new ZipFile(aar)
        if (!jar.exists() || jar.lastModified() < aar.lastModified()) {
            jar.parentFile.mkdirs()
            def names = new HashSet()
            new ZipOutputStream(new FileOutputStream(jar)).withCloseable { out ->
                zip.entries().findAll { it.name == 'classes.jar' || (it.name.startsWith('libs/') && it.name.endsWith('.jar')) }.each { e ->
                    def inner = File.createTempFile('aar', '.jar')
                    inner.bytes = zip.getInputStream(e).bytes
                    new ZipFile(inner).withCloseable { z ->
                        z.entries().each { c ->
                            if (!c.directory && names.add(c.name)) {
                                out.putNextEntry(new ZipEntry(c.name))
                                out << z.getInputStream(c)
                                out.closeEntry()
                            }
                        }
                    }
                    inner.delete()
                }
            }
        }
        def dir = new File(aarDir, "${g}_${a}")
        def manifest = zip.getEntry('AndroidManifest.xml')
        def rtxt = zip.getEntry('R.txt')
        def pkg = manifest ? (zip.getInputStream(manifest).text =~ /package="([^"]+)"/)[0][1] : null
        def hasRes = false
        zip.entries().each { e ->
            if (e.directory || !e.name.startsWith('res/')) return
            def folder = e.name.split('/')[1]
            def api = (folder =~ /-v(\d+)$/)
            // aapt v1 rejects the newer folders' attributes; layouts stay, as Glance reads their ids on Android 12 and later.
            if (api.find() && (api.group(1) as int) >= 30 && !folder.startsWith('layout')) return
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            if (e.name.endsWith('.xml')) {
                out.text = zip.getInputStream(e).getText('UTF-8')
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/\s*android:lStar="[^"]*"/, '')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            } else {
                out.bytes = zip.getInputStream(e).bytes
            }
            hasRes = true
        }
        if (hasRes) overlays << new File(dir, 'res').absolutePath
        if (pkg && rtxt && zip.getInputStream(rtxt).text.trim()) packages << pkg
        zip.close()
    } else if (resolve("$g:$a:jar:$v") == null) {
        return
    }
    def d = new org.apache.maven.model.Dependency(groupId: g, artifactId: a, version: v, type: 'jar', scope: scopes[key])
    def none = new org.apache.maven.model.Exclusion(groupId: '*', artifactId: '*')
    d.addExclusion(none)
    flat << d
}
app.dependencies = flat

def script = new File(target, 'aapt.sh')
script.text = """# Written by aar.groovy: the app's resources and R classes, and Robolectric's test config.
set -e
cd '${app.basedir}'
rm -rf target/gen && mkdir -p target/gen target/classes target/test-classes/com/android/tools
# aapt v1 knows the framework of API 29: attributes newer than that are left out of its copy of the manifest.
sed -E 's/android:dataExtractionRules="[^"]*"//' ../src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \\
  -M target/AndroidManifest.xml -S ../src/main/res ${overlays.collect { "-S '$it'" }.join(' ')} \\
  -I /usr/share/android-framework-res/framework-res.apk \\
  --extra-packages ${packages.unique().join(':')} -J target/gen -F target/resources.ap_
javac -nowarn --release 8 -d target/classes \$(find target/gen -name '*.java')
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=\$PWD/../src/main/AndroidManifest.xml
android_resource_apk=\$PWD/target/resources.ap_
android_custom_package=com.lanvilix.tensei
PROPS
"""
log.info("aar.groovy: ${flat.size()} dependencies, ${overlays.size()} resource overlays")
