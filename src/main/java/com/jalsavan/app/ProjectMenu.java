/*
 * Shows the project menu as a dialog and carries out the chosen item. The save paths capture the
 * live state from the activity into a Snapshot and write it through the store. New, open and
 * import all end in applied, which makes a snapshot live, redraws the current section and reports
 * the change. Export and import first open a system document picker, and onExport and onImport
 * then work on the Uri that the picker gives back. Every IOException goes to failed, which toasts
 * either the exception's message or a fallback text.
 */
package com.jalsavan.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** The project menu of the drawer's project card. */
final class ProjectMenu {

    private ProjectMenu() {}

    static void show(MainActivity a) {
        // The item positions are the switch cases below. Index 6, "Limpar sons não usados", has no
        // case of its own and is handled by default.
        String[] items = {"Novo", "Salvar", "Salvar como", "Abrir", "Exportar", "Importar", "Limpar sons não usados",
                "Procurar atualização"};
        new KDialog.Builder(a).setTitle(a.projectName).setItems(items, (d, which) -> {
            switch (which) {
                case 0:
                    // The new project is an empty snapshot under the untitled name, so the next
                    // Salvar goes to saveAs.
                    applied(a, ProjectStore.Snapshot.empty(ProjectStore.UNTITLED));
                    break;
                case 1:
                    // An untitled project has no name to save under yet, so Salvar asks for one
                    // first.
                    if (a.projectName.equals(ProjectStore.UNTITLED)) saveAs(a);
                    else save(a, a.projectName);
                    break;
                case 2:
                    saveAs(a);
                    break;
                case 3:
                    open(a);
                    break;
                case 4:
                    // The suggested file name is the cleaned project name plus the package
                    // extension. The picked Uri comes back under REQUEST_EXPORT.
                    pick(a, new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip")
                            .putExtra(Intent.EXTRA_TITLE, ProjectStore.cleanName(a.projectName) + ProjectPackage.EXTENSION),
                            MainActivity.REQUEST_EXPORT);
                    break;
                case 5:
                    // Any MIME type can be picked. The Uri comes back under REQUEST_IMPORT.
                    pick(a, new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), MainActivity.REQUEST_IMPORT);
                    break;
                case 7:
                    Updater.check(a, true);
                    break;
                default:
                    int removed = ProjectPackage.cleanUnused(a, a.store, a.capture());
                    // 1 gives "1 som removido", and any other count, 0 included, gives for example
                    // "3 sons removidos".
                    a.toast(removed == 1 ? "1 som removido" : removed + " sons removidos");
            }
        }).show();
    }

    private static void saveAs(MainActivity a) {
        EditText field = KDialog.input(a, "Nome do projeto");
        // Prefilled only for a named project, so an untitled one starts with an empty field.
        if (!a.projectName.equals(ProjectStore.UNTITLED)) field.setText(a.projectName);
        new KDialog.Builder(a).setTitle("Salvar como").setView(field)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Salvar", (d, w) -> {
                    // The name the file gets, so Abrir lists it as it was saved.
                    String name = ProjectStore.cleanName(field.getText().toString());
                    // Saving under the untitled name would make the next Salvar ask for a name
                    // again, so that name is refused.
                    if (name.equals(ProjectStore.UNTITLED)) {
                        a.toast("Dê um nome ao projeto");
                    } else if (a.store.exists(name)) {
                        new KDialog.Builder(a).setTitle("Substituir “" + name + "”?")
                                .setMessage("Já existe um projeto com esse nome.")
                                .setNegativeButton("Cancelar", null)
                                .setPositiveButton("Substituir", (d2, w2) -> save(a, name)).show();
                    } else {
                        save(a, name);
                    }
                }).show();
    }

    private static void save(MainActivity a, String name) {
        ProjectStore.Snapshot s = a.capture();
        // The name is set on the snapshot so that the stored project carries the name it is saved
        // under.
        s.name = name;
        try {
            a.store.save(s);
        } catch (IOException e) {
            failed(a, e);
            // After a failed write, the live project name and change state stay as they were.
            return;
        }
        // The name is taken only after a successful write, so later Salvar calls write to this
        // same project.
        a.projectName = name;
        a.changed();
        a.toast("Projeto salvo: " + name);
    }

    private static void open(MainActivity a) {
        List<String> names = a.store.list();
        if (names.isEmpty()) {
            a.toast("Nenhum projeto salvo");
            return;
        }
        // The list is turned into the item array in the same order, so which indexes names
        // directly.
        new KDialog.Builder(a).setTitle("Abrir").setItems(names.toArray(new String[0]), (d, which) -> {
            try {
                applied(a, a.store.open(names.get(which)));
            } catch (IOException e) {
                failed(a, e);
            }
        }).show();
    }

    private static void pick(MainActivity a, Intent intent, int request) {
        try {
            // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams. With
            // no app to handle the intent, the start throws and the user sees a toast.
            a.startActivityForResult(intent.addCategory(Intent.CATEGORY_OPENABLE), request);
        } catch (ActivityNotFoundException e) {
            a.toast("Nenhum app de arquivos disponível");
        }
    }

    static void onExport(MainActivity a, Uri uri) {
        try (OutputStream out = a.getContentResolver().openOutputStream(uri)) {
            // openOutputStream can return null. That case becomes an IOException so failed reports
            // it, and try-with-resources closes the stream either way.
            if (out == null) throw new IOException("não foi possível gravar o arquivo");
            ProjectPackage.write(a, a.capture(), out);
            a.toast("Projeto exportado");
        } catch (IOException e) {
            failed(a, e);
        }
    }

    static void onImport(MainActivity a, Uri uri) {
        ProjectStore.Snapshot s;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("não foi possível ler o arquivo");
            // The whole package is read before anything is applied, so a failed import leaves the
            // live project untouched.
            s = ProjectPackage.read(a, in);
        } catch (IOException e) {
            failed(a, e);
            return;
        }
        applied(a, s);
        a.toast("Projeto importado: " + s.name);
    }

    /** Makes a project the live state and shows it. */
    private static void applied(MainActivity a, ProjectStore.Snapshot s) {
        a.apply(s);
        // Rebuilds the section on screen so it shows the new state.
        a.showSection(a.currentSection());
        a.changed();
    }

    private static void failed(MainActivity a, IOException e) {
        String message = e.getMessage();
        // A null or empty message falls back to the generic text.
        a.toast(message == null || message.isEmpty() ? "Falha ao ler ou gravar o arquivo" : message);
    }
}
