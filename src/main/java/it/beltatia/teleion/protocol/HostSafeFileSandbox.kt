/*
 * Confines file access to one canonical root directory, which is created at construction.
 * sanitizeSingleName rejects names that could leave a directory or that contain control
 * characters. resolveSafePath maps aliases to the root and canonicalises relative and absolute
 * paths before it checks containment. resolveSafeChild combines both to build an entry under a
 * resolved parent. Every violation raises SecurityException.
 */
package it.beltatia.teleion.protocol

import java.io.File

class HostSafeFileSandbox(baseDir: File) {

    val rootDir: File = baseDir.canonicalFile.apply { mkdirs() }

    fun sanitizeSingleName(rawName: String): String? {
        if (rawName.indexOf('\u0000') >= 0) return null
        val name = rawName.trim()
        if (name.isEmpty() || name == "." || name == "..") return null
        if (name.contains('/') || name.contains('\\')) return null
        // Rejects characters below space, such as tab and newline.
        if (name.any { it < ' ' }) return null
        return name
    }

    fun isInsideRoot(candidate: File): Boolean {
        val root = rootDir.path
        val path = candidate.canonicalFile.path
        // Appending the separator stops a sibling such as "data2" from matching a root ending in
        // "data".
        return path == root || path.startsWith(root + File.separator)
    }

    /**
     * Risolve un percorso all'interno della root sandbox.
     * Accetta percorsi relativi alla root sandbox e, se allowRootAliases è attivo,
     * gli alias vuoto, "/", "\", @home, @desktop e @downloads, mappati alla root sandbox.
     */
    fun resolveSafePath(rawPath: String, allowRootAliases: Boolean = true): File {
        if (rawPath.indexOf('\u0000') >= 0) {
            throw SecurityException("Percorso non valido (null byte rilevato).")
        }
        val path = rawPath.trim()
        if (allowRootAliases) {
            when (path.lowercase()) {
                "", "/", "\\", "@home", "@desktop", "@downloads" -> return rootDir
            }
        }
        if (path.isEmpty()) throw SecurityException("Percorso file vuoto.")
        val candidate = File(path)
        val resolved = if (candidate.isAbsolute) {
            // Absolute inputs are accepted only if their canonical form still lies under the root.
            candidate.canonicalFile
        } else {
            File(rootDir, path).canonicalFile
        }
        if (!isInsideRoot(resolved)) {
            throw SecurityException("Accesso negato fuori dalla cartella sicura Teleion.")
        }
        return resolved
    }

    fun resolveSafeChild(parentRawPath: String, childRawName: String): File {
        val parent = resolveSafePath(parentRawPath, allowRootAliases = true)
        val safeChild = sanitizeSingleName(childRawName)
            ?: throw SecurityException("Nome file o cartella non valido.")
        val out = File(parent, safeChild).canonicalFile
        // Unlike isInsideRoot, this check excludes the root itself, so the child must resolve
        // strictly below it.
        if (!out.path.startsWith(rootDir.path + File.separator)) {
            throw SecurityException("Destinazione fuori dalla cartella sicura Teleion.")
        }
        return out
    }
}
