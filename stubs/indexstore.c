/*
 * Stand-in for libIndexStore, which ships only inside a Swift toolchain: the functions that
 * IndexStoreLibrary binds, reading a plain-text store instead of the compiler's binary one.
 * Fields are separated by tabs:
 *
 *   <store>/units/<unit name>      first line: provider TAB is-system (0 or 1) TAB output file
 *                                  then one dependency a line: kind (1 unit, 2 record, 3 file)
 *                                  TAB is-system TAB name TAB file path TAB module name
 *   <store>/records/<record name>  one occurrence a line: symbol kind TAB roles (decimal or
 *                                  0x hex) TAB line TAB column TAB usr TAB name
 *
 * A store is its path, a unit or record reader the lines of its file, a dependency, an
 * occurrence and its symbol one line, and an error its description.
 */
#define _DEFAULT_SOURCE
#include <dirent.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct { const char *data; size_t length; } indexstore_string_ref_t;
typedef struct { const char *field[6]; } line_t;
typedef struct { char *text; line_t *lines; size_t count; } file_t;

static indexstore_string_ref_t field(void *line, int i) {
    const char *text = ((line_t *)line)->field[i];
    if (!text) text = "";
    return (indexstore_string_ref_t){text, strlen(text)};
}

static unsigned long long number(void *line, int i) {
    const char *text = field(line, i).data;
    return strtoull(text, NULL, text[0] == '0' && (text[1] == 'x' || text[1] == 'X') ? 16 : 10);
}

static void *fail(void **error, const char *what, const char *path) {
    if (error) {
        size_t size = strlen(what) + strlen(path) + 1;
        *error = malloc(size);
        snprintf(*error, size, "%s%s", what, path);
    }
    return NULL;
}

const char *indexstore_error_get_description(void *error) { return error; }
void indexstore_error_dispose(void *error) { free(error); }

void *indexstore_store_create(const char *path, void **error) {
    char units[4096];
    struct stat info;
    snprintf(units, sizeof units, "%s/units", path);
    if (stat(units, &info) != 0 || !S_ISDIR(info.st_mode)) return fail(error, "no units directory in ", path);
    return strdup(path);
}

void indexstore_store_dispose(void *store) { free(store); }

static int visible(const struct dirent *entry) { return entry->d_name[0] != '.'; }
static int by_name(const struct dirent **a, const struct dirent **b) { return strcmp((*a)->d_name, (*b)->d_name); }

bool indexstore_store_units_apply_f(void *store, unsigned sorted, void *context,
                                    bool (*applier)(void *, indexstore_string_ref_t)) {
    char units[4096];
    struct dirent **entries;
    bool going = true;
    snprintf(units, sizeof units, "%s/units", (char *)store);
    int count = scandir(units, &entries, visible, by_name);
    for (int i = 0; i < count; i++) {
        if (going) going = applier(context, (indexstore_string_ref_t){entries[i]->d_name, strlen(entries[i]->d_name)});
        free(entries[i]);
    }
    if (count >= 0) free(entries);
    return going;
}

/* Reads <store>/<folder>/<name> into its non-empty lines, each split at tabs. */
static file_t *read_file(const char *store, const char *folder, const char *name, void **error) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s/%s", store, folder, name);
    FILE *in = fopen(path, "rb");
    if (!in || fseek(in, 0, SEEK_END) != 0) {
        if (in) fclose(in);
        return fail(error, "cannot read ", path);
    }
    long size = ftell(in);
    rewind(in);
    file_t *file = calloc(1, sizeof *file);
    file->text = malloc(size + 1);
    file->text[fread(file->text, 1, size, in)] = '\0';
    fclose(in);
    size_t most = 1;
    for (char *c = file->text; *c; c++) most += *c == '\n';
    file->lines = calloc(most, sizeof(line_t));
    char *rest, *text = file->text;
    for (char *line; (line = strtok_r(text, "\n", &rest)); text = NULL) {
        line_t *fields = &file->lines[file->count++];
        for (int i = 0; i < 6 && line; i++) fields->field[i] = strsep(&line, "\t");
    }
    return file;
}

static void dispose(file_t *file) {
    free(file->text);
    free(file->lines);
    free(file);
}

static bool apply(file_t *file, size_t first, void *context, bool (*applier)(void *, void *)) {
    for (size_t i = first; i < file->count; i++)
        if (!applier(context, &file->lines[i])) return false;
    return true;
}

void *indexstore_unit_reader_create(void *store, const char *name, void **error) {
    return read_file(store, "units", name, error);
}
void indexstore_unit_reader_dispose(void *unit) { dispose(unit); }
bool indexstore_unit_reader_dependencies_apply_f(void *unit, void *context, bool (*applier)(void *, void *)) {
    return apply(unit, 1, context, applier);
}
indexstore_string_ref_t indexstore_unit_reader_get_provider_identifier(void *unit) { return field(((file_t *)unit)->lines, 0); }
bool indexstore_unit_reader_is_system_unit(void *unit) { return number(((file_t *)unit)->lines, 1) != 0; }
indexstore_string_ref_t indexstore_unit_reader_get_output_file(void *unit) { return field(((file_t *)unit)->lines, 2); }

int indexstore_unit_dependency_get_kind(void *dependency) { return number(dependency, 0); }
bool indexstore_unit_dependency_is_system(void *dependency) { return number(dependency, 1) != 0; }
indexstore_string_ref_t indexstore_unit_dependency_get_name(void *dependency) { return field(dependency, 2); }
indexstore_string_ref_t indexstore_unit_dependency_get_filepath(void *dependency) { return field(dependency, 3); }
indexstore_string_ref_t indexstore_unit_dependency_get_modulename(void *dependency) { return field(dependency, 4); }

void *indexstore_record_reader_create(void *store, const char *name, void **error) {
    return read_file(store, "records", name, error);
}
void indexstore_record_reader_dispose(void *record) { dispose(record); }
bool indexstore_record_reader_occurrences_apply_f(void *record, void *context, bool (*applier)(void *, void *)) {
    return apply(record, 0, context, applier);
}

void *indexstore_occurrence_get_symbol(void *occurrence) { return occurrence; }
uint64_t indexstore_occurrence_get_roles(void *occurrence) { return number(occurrence, 1); }
void indexstore_occurrence_get_line_col(void *occurrence, unsigned *line, unsigned *column) {
    *line = number(occurrence, 2);
    *column = number(occurrence, 3);
}

int indexstore_symbol_get_kind(void *symbol) { return number(symbol, 0); }
indexstore_string_ref_t indexstore_symbol_get_usr(void *symbol) { return field(symbol, 4); }
indexstore_string_ref_t indexstore_symbol_get_name(void *symbol) { return field(symbol, 5); }
