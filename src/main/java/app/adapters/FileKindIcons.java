package app.adapters;

import java.util.Locale;

/**
 * Turns a file name into the name of the picture drawn for its kind (by the extension): images,
 * documents, tables, PDF, archives, anything else.
 */
public class FileKindIcons {

    /** The drawable name of the file's kind, e.g. "report.PDF" gives "vmg_file_pdf". */
    public static String iconName(String fileName) {
        String name = fileName == null ? "" : fileName.trim().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot + 1) : "";
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return "vmg_file_image";
            case "doc": case "docx": case "odt": case "rtf": case "txt":
                return "vmg_file_doc";
            case "xls": case "xlsx": case "ods": case "csv":
                return "vmg_file_table";
            case "pdf":
                return "vmg_file_pdf";
            case "zip": case "rar": case "7z": case "gz": case "tar":
                return "vmg_file_archive";
            default:
                return "vmg_file_other";
        }
    }
}
