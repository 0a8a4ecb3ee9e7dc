package com.jalsavan.app;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * O pacote {@code .jalsavan.zip}: compartilhar/guardar um projeto levando junto os sons importados que
 * as faixas usam.
 *
 * Formato deliberadamente simples — um ZIP padrão, legível por qualquer ferramenta:
 *   - {@code projeto.jalsavan}        o JSON do projeto (mesmo formato de {@link ProjectStore});
 *   - {@code samples/<arquivo>.wav} cada som importado referenciado pelas faixas (nome original).
 *
 * {@link #read} detecta a assinatura "PK" do ZIP. Os sons voltam para a pasta local de sons e o JSON,
 * cujas faixas referenciam exatamente esses nomes, segue o padrão de abrir um projeto.
 */
final class ProjectPackage {
    /** Extensão dos pacotes (informativa — o reader detecta ZIP pelo conteúdo, não pelo nome). */
    static final String EXTENSION = ".jalsavan.zip";

    private static final String PROJECT_ENTRY = "projeto.jalsavan";
    private static final String SAMPLES_DIR = "samples/";
    /** Proteção contra pacotes/entradas absurdamente grandes. */
    private static final long MAX_ENTRY_BYTES = 64L * 1024 * 1024;

    private ProjectPackage() {
    }

    /** Escreve o pacote em {@code out}, com o projeto e os sons referenciados. */
    static void write(Context context, ProjectStore.Snapshot snapshot, OutputStream out) throws IOException {
        // Closing the ZipOutputStream at the end of this block also closes out.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(PROJECT_ENTRY));
            zip.write(ProjectStore.toJson(snapshot).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            // referenced is a set, so a file used by several slots is stored once. Sounds missing
            // from the folder are skipped, while the JSON still names them.
            for (String file : referenced(snapshot)) {
                File wav = new File(Samples.dir(context), file);
                if (!wav.exists()) continue;
                zip.putNextEntry(new ZipEntry(SAMPLES_DIR + file));
                try (InputStream in = new FileInputStream(wav)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Lê um arquivo aberto escolhido pelo usuário. Se for um pacote ZIP, extrai os sons de volta para a
     * pasta de sons e devolve o projeto contido; se for o JSON legado, devolve-o. Lança IOException se
     * não for um projeto do Jalsavan.
     */
    static ProjectStore.Snapshot read(Context context, InputStream in) throws IOException {
        // The whole input is buffered, capped at MAX_ENTRY_BYTES, so the first two bytes can be
        // checked and the same bytes then fed to the ZIP reader.
        byte[] data = readAll(in, MAX_ENTRY_BYTES);
        // Input shorter than two bytes cannot hold the "PK" signature, so it also takes the JSON
        // path.
        if (data.length < 2 || data[0] != 'P' || data[1] != 'K') {
            // Não é ZIP: trata como o JSON legado do projeto.
            return ProjectStore.fromJson(new String(data, StandardCharsets.UTF_8));
        }
        String projectJson = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                // If the project entry appears more than once, the last one read wins.
                if (name.equals(PROJECT_ENTRY)) {
                    projectJson = new String(readAll(zip, MAX_ENTRY_BYTES), StandardCharsets.UTF_8);
                } else if (name.startsWith(SAMPLES_DIR)) {
                    String file = name.substring(SAMPLES_DIR.length());
                    // Só acolhe nomes simples de arquivo (sem traversal), terminados em .wav.
                    if (file.isEmpty() || file.contains("/") || file.contains("\\") || file.startsWith(".")
                            || !file.endsWith(".wav")) continue;
                    // An extracted sound replaces any file of the same name already in the sounds
                    // folder. Each entry is capped separately at MAX_ENTRY_BYTES, and read whole
                    // before the file is opened, so a failed read leaves that file as it was.
                    byte[] sound = readAll(zip, MAX_ENTRY_BYTES);
                    try (OutputStream out = new FileOutputStream(new File(Samples.dir(context), file))) {
                        out.write(sound);
                    }
                }
            }
        }
        // A ZIP without projeto.jalsavan is rejected, but any sounds met before this point have
        // already been written to the folder.
        if (projectJson == null) throw new IOException("o arquivo não é um projeto do Jalsavan");
        return ProjectStore.fromJson(projectJson);
    }

    /** Arquivos de som importados que o projeto referencia. */
    static Set<String> referenced(ProjectStore.Snapshot snapshot) {
        Set<String> files = new HashSet<>();
        if (snapshot.samples != null) {
            for (Samples.Entry e : snapshot.samples) if (e != null && e.file != null) files.add(e.file);
        }
        return files;
    }

    /**
     * Apaga da pasta de sons os .wav que não pertencem a nenhum projeto (o atual aberto, o último rascunho
     * e os salvos). Devolve a quantidade removida. Conservador: se não conseguir ler algum projeto salvo,
     * não apaga nada.
     */
    static int cleanUnused(Context context, ProjectStore store, ProjectStore.Snapshot current) {
        Set<String> keep = new HashSet<>();
        if (current != null) keep.addAll(referenced(current));
        ProjectStore.Snapshot autosave = store.restoreAutosave();
        if (autosave != null) keep.addAll(referenced(autosave));
        for (String name : store.list()) {
            try {
                keep.addAll(referenced(store.open(name)));
            } catch (IOException e) {
                // Returns before anything is deleted, so one unreadable saved project keeps every
                // file.
                return 0; // na dúvida, não apaga nada
            }
        }
        int removed = 0;
        File[] wavs = Samples.dir(context).listFiles((dir, name) -> name.endsWith(".wav"));
        // listFiles gives null when the folder cannot be listed, and then nothing is removed.
        if (wavs == null) return 0;
        for (File wav : wavs) {
            // Files that fail to delete are not counted.
            if (!keep.contains(wav.getName()) && wav.delete()) removed++;
        }
        return removed;
    }

    private static byte[] readAll(InputStream in, long max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        int n;
        // The size check runs before the chunk is written. With the 64 MiB cap, 67,108,864 bytes
        // pass and one more byte throws.
        while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > max) throw new IOException("arquivo grande demais");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
