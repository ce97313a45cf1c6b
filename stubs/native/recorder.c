/*
 * Stand-in for the recorder's native DLNA, UPnP, DTCP, P2P, httpd and NAT-check libraries (a
 * device and its vendor stacks, which can't be had). One library, installed by the build under
 * each name that System.loadLibrary asks for. It knows one recorder: the one that the description
 * file describes (RECORDER_DESCRIPTION in the environment, else stubs/native/recorder.xml). That
 * file holds the recorder's UPnP device description (<root>) and its recordings (<DIDL-Lite>). When the
 * JVM's system property recorder.second names another such file, it plays that second recorder too
 * (search finds both; each serves on its own URLBase port and takes the uploads sent there).
 * Search (local, or over a P2P connection) finds that recorder, browse lists those recordings, the
 * renderer calls keep a plain transport state, the httpd serves files from its root folder and its
 * proxy relays requests (answering the recorder's own description, photos and tracks itself). The recorder serves its
 * takeout list, take-out streams, its tuner's channels (live) and its photos (the files of stubs/native/photo,
 * or an upload's bytes) over HTTP on its URLBase port, a download saves such a stream,
 * and the player engine hands a download or a stream URL on to the player as it comes.
 * Everything else answers plainly: there is no DTCP, P2P relay or decoding here.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>
#include <dirent.h>
#include <pthread.h>
#include <stdint.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/stat.h>

#ifndef RECORDER_FILE
#define RECORDER_FILE "stubs/native/recorder.xml"
#endif

/* Where the recorder's description is served, below its URLBase. */
#define DESCRIPTION_PATH "/description.xml"

#define DLNA(name) Java_com_zennolor_ap_hebd_ford_jni_DLNAConnect_##name
#define HTTPD(name) Java_com_zennolor_ap_hebd_ford_jni_HttpdManager_##name
#define PROXY(name) Java_com_zennolor_ap_hebd_ford_jni_HttpdProxyManager_##name
#define CHECK(name) Java_com_zennolor_ap_hebd_ford_p2pchk_jni_P2PCheckJNI_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------------------------------------------------------------- text helpers */

static char *dupn(const char *s, size_t n) {
    char *r = malloc(n + 1);
    memcpy(r, s, n);
    r[n] = 0;
    return r;
}

/* The whole element <name ...>...</name> found first after from, or NULL. */
static const char *find_elem(const char *from, const char *name, const char **end) {
    char open[64], close[64];
    snprintf(open, sizeof open, "<%s", name);
    snprintf(close, sizeof close, "</%s>", name);
    for (const char *p = strstr(from, open); p; p = strstr(p + 1, open)) {
        char c = p[strlen(open)];
        if (c != '>' && c != ' ' && c != '\n' && c != '\t' && c != '/') continue;
        const char *e = strstr(p, close);
        if (!e) return NULL;
        *end = e + strlen(close);
        return p;
    }
    return NULL;
}

/* The text inside the first <name> element, or NULL. */
static char *elem_text(const char *xml, const char *name) {
    const char *end, *p = xml ? find_elem(xml, name, &end) : NULL;
    if (!p) return NULL;
    p = strchr(p, '>') + 1;
    return dupn(p, (end - strlen(name) - 3) - p);
}

/* The value of attribute name in the start tag at tag, or NULL. */
static char *attr(const char *tag, const char *name) {
    char key[64];
    snprintf(key, sizeof key, " %s=\"", name);
    const char *gt = strchr(tag, '>');
    const char *p = strstr(tag, key);
    if (!p || (gt && p > gt)) return NULL;
    p += strlen(key);
    return dupn(p, strchr(p, '"') - p);
}

static jstring jstr(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static char *cstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

static void set_str(JNIEnv *env, jobject o, const char *field, const char *value) {
    if (!o) return;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), field, "Ljava/lang/String;");
    jstring v = jstr(env, value);
    (*env)->SetObjectField(env, o, f, v);
    if (v) (*env)->DeleteLocalRef(env, v);
}

static void set_int(JNIEnv *env, jobject o, const char *field, int value) {
    if (!o) return;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), field, "I");
    (*env)->SetIntField(env, o, f, value);
}

/* ---------------------------------------------------------------- the recorder */

/*
 * A recorder: its description file as read, its <root> device description, its recordings, its bare uuid, its IPv4
 * address (first octet lowest) and the socket that its HTTP server listens on. There is the recorder of the
 * description file and, when the JVM's system property recorder.second names another such file, a second one.
 * The names below are those of the recorder that this thread's calls address: the first, but in a call or server
 * of the second (and after a thread's VRDMCSETCONNECTSERVER of it).
 */
struct recorder { char *text, *desc, *items, *uuid; int ip, sock; };
static struct recorder recorders[2] = { { .sock = -1 }, { .sock = -1 } };
static __thread struct recorder *cur = &recorders[0];
static char *second_file = NULL;
#define file_text (cur->text)
#define ddd (cur->desc)
#define didl (cur->items)
#define udn (cur->uuid)
#define ip_le (cur->ip)
static int upnp_ready = 0;

struct info { char *key, *value; struct info *next; };
static struct info *general_info = NULL;
struct resume { char *id, *point; struct resume *next; };
static struct resume *resume_points = NULL;

static void start_recorder_http(void);

/* The recorder file: the one RECORDER_DESCRIPTION names, else the default. */
static const char *recorder_path(void) {
    const char *path = getenv("RECORDER_DESCRIPTION");
    return path ? path : RECORDER_FILE;
}

/* A whole file, ended by a 0 byte; its length in *len. NULL when it can't be opened. */
static char *read_all(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *t = malloc(n + 1);
    t[*len = fread(t, 1, n, f)] = 0;
    fclose(f);
    return t;
}

static int load_file(const char *path) {
    if (file_text) return 0;
    long n;
    char *t = read_all(path, &n);
    if (!t) return -1;
    const char *end, *p = find_elem(t, "root", &end);
    if (!p) { free(t); return -1; }
    file_text = t;
    ddd = dupn(p, end - p);
    p = find_elem(t, "DIDL-Lite", &end);
    didl = p ? dupn(p, end - p) : strdup("<DIDL-Lite></DIDL-Lite>");
    char *u = elem_text(ddd, "UDN");
    udn = strdup(u && !strncmp(u, "uuid:", 5) ? u + 5 : (u ? u : ""));
    free(u);
    char *base = elem_text(ddd, "URLBase");
    int a = 0, b = 0, c = 0, d = 0;
    if (base && sscanf(base, "http://%d.%d.%d.%d", &a, &b, &c, &d) == 4)
        ip_le = a | (b << 8) | (c << 16) | (d << 24);
    free(base);
    start_recorder_http();
    return 0;
}

/* Loads the second recorder (when there is one), then the first. */
static int load_recorder(void) {
    if (recorders[0].text) return 0;
    struct recorder *keep = cur;
    if (second_file) { cur = &recorders[1]; load_file(second_file); }
    cur = &recorders[0];
    int r = load_file(recorder_path());
    cur = keep;
    return r;
}

/* The recorder that id names, with or without the "uuid:" prefix, or NULL. */
static struct recorder *recorder_of(const char *id) {
    if (!id || load_recorder() != 0) return NULL;
    if (!strncmp(id, "uuid:", 5)) id += 5;
    for (int i = 0; i < 2; i++) if (recorders[i].uuid && !strcmp(id, recorders[i].uuid)) return &recorders[i];
    return NULL;
}

/* True when id names the (first) recorder. */
static int is_recorder(const char *id) {
    return recorder_of(id) == &recorders[0];
}

/* The recorder whose URLBase port url names: the second's, else the first. */
static struct recorder *recorder_at(const char *url) {
    int port = 0, second = -1;
    char *base = load_recorder() == 0 && recorders[1].desc ? elem_text(recorders[1].desc, "URLBase") : NULL;
    if (url) sscanf(url, "http://%*[^:/]:%d", &port);
    if (base) sscanf(base, "http://%*[^:/]:%d", &second);
    free(base);
    return port == second ? &recorders[1] : &recorders[0];
}

/* The second recorder's file, from the system property, as the library loads. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if (!second_file && (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK) {
        jclass sys = (*env)->FindClass(env, "java/lang/System");
        jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
        second_file = cstr(env, (*env)->CallStaticObjectMethod(env, sys, get, jstr(env, "recorder.second")));
    }
    return JNI_VERSION_1_6;
}

static jobject search_result(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "com/zennolor/ap/hebd/ford/dlna/upnp/SearchDeviceResult");
    jobject r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    char *base = elem_text(ddd, "URLBase"), url[512];
    snprintf(url, sizeof url, "%s%s", base ? base : "", DESCRIPTION_PATH + 1);
    set_str(env, r, "mUuid", udn);
    set_str(env, r, "mDDDUrl", url);
    set_int(env, r, "mIpAddress", ip_le);
    free(base);
    return r;
}

/* The first found recorders, so many of them. */
static jobjectArray search_results(JNIEnv *env, int found) {
    jclass cls = (*env)->FindClass(env, "com/zennolor/ap/hebd/ford/dlna/upnp/SearchDeviceResult");
    jobjectArray a = (*env)->NewObjectArray(env, found, cls, NULL);
    struct recorder *keep = cur;
    for (int i = 0; i < found; i++) {
        cur = &recorders[i];
        (*env)->SetObjectArrayElement(env, a, i, search_result(env));
    }
    cur = keep;
    return a;
}

JNIEXPORT jint JNICALL DLNA(native_1initDlnaStack)(JNIEnv *env, jclass c) {
    return load_recorder();
}

JNIEXPORT void JNICALL DLNA(native_1terminateDlnaStack)(JNIEnv *env, jclass c) { }

JNIEXPORT jint JNICALL DLNA(native_1initUpnp)(JNIEnv *env, jclass c, jstring path, jbyteArray key) {
    upnp_ready = load_recorder() == 0;
    return upnp_ready ? 0 : -1;
}

JNIEXPORT void JNICALL DLNA(native_1terminateUpnp)(JNIEnv *env, jclass c) {
    upnp_ready = 0;
}

JNIEXPORT jobjectArray JNICALL DLNA(native_1searchDevice)(JNIEnv *env, jclass c, jint timeout, jint respond) {
    return search_results(env, upnp_ready ? 1 + (recorders[1].text != NULL) : 0);
}

/* A search for one device: by its uuid, or aimed at its address (a unicast M-SEARCH). */
JNIEXPORT jobject JNICALL DLNA(native_1searchDeviceWithUuid)(JNIEnv *env, jclass c, jstring uuid, jint timeout, jint respond) {
    char *id = cstr(env, uuid), ip[16];
    snprintf(ip, sizeof ip, "%d.%d.%d.%d", ip_le & 0xff, ip_le >> 8 & 0xff, ip_le >> 16 & 0xff, ip_le >> 24 & 0xff);
    struct recorder *keep = cur, *r = upnp_ready ? recorder_of(id) : NULL;
    if (!r && upnp_ready && id && !strcmp(id, ip)) r = &recorders[0];
    free(id);
    cur = r ? r : keep;
    jobject found = r ? search_result(env) : NULL;
    cur = keep;
    return found;
}

static int p2p_connected = 0;

/* The recorder's address in dotted form. */
static void recorder_ip(char *out, size_t n) {
    snprintf(out, n, "%d.%d.%d.%d", ip_le & 0xff, ip_le >> 8 & 0xff, ip_le >> 16 & 0xff, ip_le >> 24 & 0xff);
}

/* Over P2P the recorder is found at the address that its P2P connection gave. */
JNIEXPORT jobjectArray JNICALL DLNA(native_1searchP2PDevice)(JNIEnv *env, jclass c, jstring address, jstring session, jint timeout, jint respond) {
    int found = 0;
    if (load_recorder() == 0 && p2p_connected && address) {
        char *a = cstr(env, address), ip[16];
        recorder_ip(ip, sizeof ip);
        found = !strcmp(a, ip);
        free(a);
    }
    return search_results(env, found);
}

JNIEXPORT void JNICALL DLNA(VRGETUUIDDATA)(JNIEnv *env, jclass c, jint timeout, jobjectArray uid) {
    if (upnp_ready && uid && (*env)->GetArrayLength(env, uid) > 0)
        (*env)->SetObjectArrayElement(env, uid, 0, jstr(env, udn));
}

JNIEXPORT jstring JNICALL DLNA(VRGETVENDORPROTOCOL)(JNIEnv *env, jclass c, jstring uuid) {
    char *id = cstr(env, uuid);
    struct recorder *found = recorder_of(id);
    free(id);
    return found ? jstr(env, found->desc) : NULL;
}

JNIEXPORT jint JNICALL DLNA(VRGETVENDORIPADDR)(JNIEnv *env, jclass c, jstring uuid) {
    char *id = cstr(env, uuid);
    struct recorder *found = recorder_of(id);
    free(id);
    return found ? found->ip : 0;
}

/* A URL of the recorder's service whose serviceType contains type, from its element field. */
static jstring service_url(JNIEnv *env, jstring uuid, const char *type, const char *field) {
    char *id = cstr(env, uuid);
    int found = is_recorder(id);
    free(id);
    if (!found) return NULL;
    const char *end, *p = ddd;
    while ((p = find_elem(p, "service", &end)) != NULL) {
        char *block = dupn(p, end - p), *st = elem_text(block, "serviceType"), *url = NULL;
        if (st && (!type || strstr(st, type))) url = elem_text(block, field);
        free(block); free(st);
        if (url) {
            char *base = elem_text(ddd, "URLBase");
            char full[1024];
            size_t bl = base && strncmp(url, "http://", 7) ? strlen(base) : 0;   /* an absolute URL stands as it is */
            snprintf(full, sizeof full, "%.*s%s", (int) (bl && base[bl - 1] == '/' && url[0] == '/' ? bl - 1 : bl),
                     base ? base : "", url);
            free(base); free(url);
            return jstr(env, full);
        }
        p = end;
    }
    return NULL;
}

JNIEXPORT jstring JNICALL DLNA(VRGETCONTROLURL)(JNIEnv *env, jclass c, jstring uuid) {
    return service_url(env, uuid, "ContentDirectory", "controlURL");
}

JNIEXPORT jstring JNICALL DLNA(VRGETEVENTSUBURL)(JNIEnv *env, jclass c, jstring uuid) {
    return service_url(env, uuid, NULL, "eventSubURL");
}

JNIEXPORT jstring JNICALL DLNA(VRGETSERVICELISTEVENTSUBURL)(JNIEnv *env, jclass c, jstring uuid, jstring type) {
    char *t = cstr(env, type);
    jstring r = service_url(env, uuid, t, "eventSubURL");
    free(t);
    return r;
}

/* ---------------------------------------------------------------- content directory */

/* The opening tag of the DIDL-Lite document. */
static char *didl_head(void) {
    return dupn(didl, strchr(didl, '>') + 1 - didl);
}

/* Calls fn on every object (container or item) of the recordings, in order. */
static void each_object(void (*fn)(const char *p, const char *end, void *arg), void *arg) {
    const char *p = strchr(didl, '>') + 1;
    for (;;) {
        const char *c = strstr(p, "<container"), *i = strstr(p, "<item"), *end;
        const char *o = (c && (!i || c < i)) ? c : i;
        if (!o) return;
        if (!find_elem(o, o == c ? "container" : "item", &end)) return;
        fn(o, end, arg);
        p = end;
    }
}

struct browse { const char *id; int children, start, count, matches, returned; char *out; };

static void browse_one(const char *p, const char *end, void *arg) {
    struct browse *b = arg;
    char *v = attr(p, b->children ? "parentID" : "id");
    int match = v && !strcmp(v, b->id);
    free(v);
    if (!match) return;
    if (b->matches++ < b->start || (b->count > 0 && b->returned >= b->count)) return;
    size_t n = strlen(b->out);
    b->out = realloc(b->out, n + (end - p) + 1);
    memcpy(b->out + n, p, end - p);
    b->out[n + (end - p)] = 0;
    b->returned++;
}

/* Browse of objectId: its metadata, or its children from start, count of them (0 for all). */
static int browse(JNIEnv *env, jstring objectId, jstring flag, int start, int count, jobject response) {
    if (load_recorder() != 0) return -1;
    char *id = cstr(env, objectId), *f = cstr(env, flag);
    pthread_mutex_lock(&lock);
    struct browse b = { id ? id : "0", !(f && !strcmp(f, "BrowseMetadata")), start, count, 0, 0, didl_head() };
    each_object(browse_one, &b);
    b.out = realloc(b.out, strlen(b.out) + 13);
    strcat(b.out, "</DIDL-Lite>");
    pthread_mutex_unlock(&lock);
    set_str(env, response, "mResult", b.out);
    set_int(env, response, "mNumberReturned", b.returned);
    set_int(env, response, "mTotalMatches", b.matches);
    free(b.out); free(id); free(f);
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMPFORDGETBROWSE)(JNIEnv *env, jclass c, jstring objectId, jstring flag, jstring filter,
        jint start, jint count, jstring sort, jint timeout, jobjectArray keys, jobjectArray values, jobject response) {
    return browse(env, objectId, flag, start, count, response);
}

JNIEXPORT jint JNICALL DLNA(VRDMPGETBROWSE)(JNIEnv *env, jclass c, jstring objectId, jstring flag, jstring filter,
        jint start, jint count, jstring sort, jobject response) {
    return browse(env, objectId, flag, start, count, response);
}

/* Search: every recording under the container, the criteria aside. */
JNIEXPORT jint JNICALL DLNA(VRDMPRMXGETSEARCH)(JNIEnv *env, jclass c, jstring containerId, jstring criteria, jstring filter,
        jint count, jint start, jstring sort, jobjectArray params, jobjectArray lens, jobject response) {
    return browse(env, containerId, NULL, start, count, response);
}

/*
 * Object edits of the photo albums (EditObjectRequest's actions, param a DIDL-Lite document): an
 * album is a container under the album root (rootObjectId2); its items refer (refID) to photos.
 * CreateAlbum refuses a title that an album already has with 712, an unknown object is 701.
 */
struct find { const char *id; const char *p, *end; };

static void find_one(const char *p, const char *end, void *arg) {
    struct find *f = arg;
    char *id = attr(p, "id");
    if (!f->p && id && !strcmp(id, f->id)) { f->p = p; f->end = end; }
    free(id);
}

/* The object with this id, as offsets into didl (-1 when there is none). */
static long find_object(const char *id, long *end) {
    struct find f = { id, NULL, NULL };
    each_object(find_one, &f);
    if (!f.p) return -1;
    *end = f.end - didl;
    return f.p - didl;
}

/* Puts text in place of didl's bytes from..to. */
static void replace_text(long from, long to, const char *text) {
    size_t n = strlen(text), len = strlen(didl);
    char *d = malloc(len - (to - from) + n + 1);
    memcpy(d, didl, from);
    memcpy(d + from, text, n);
    strcpy(d + from + n, didl + to);
    free(didl);
    didl = d;
}

static void append_object(const char *xml) {
    long at = strstr(didl, "</DIDL-Lite>") - didl;
    replace_text(at, at, xml);
}

struct children { const char *parent, *ref; int count, max; char *hit; long first, first_end; const char *title; int titled; };

static void child_one(const char *p, const char *end, void *arg) {
    struct children *c = arg;
    char *parent = attr(p, "parentID"), *id = attr(p, "id"), *ref = attr(p, "refID");
    if (parent && !strcmp(parent, c->parent)) {
        if (!c->count++) { c->first = p - didl; c->first_end = end - didl; }
        if (c->title) {
            char *o = dupn(p, end - p), *t = elem_text(o, "dc:title");
            c->titled |= t && !strcmp(t, c->title);
            free(o); free(t);
        }
        char *last = id ? strrchr(id, '/') : NULL;
        if (last && atoi(last + 1) > c->max) c->max = atoi(last + 1);
        if (c->ref && !c->hit && ((ref && !strcmp(ref, c->ref)) || (id && !strcmp(id, c->ref)))) c->hit = strdup(id);
    }
    free(parent); free(id); free(ref);
}

static struct children children_of(const char *parent, const char *ref) {
    struct children c = { parent, ref, 0, 0, NULL, -1, -1, NULL, 0 };
    each_object(child_one, &c);
    return c;
}

/* Writes the container's childCount from its children now. */
static void recount(const char *id) {
    long end, p = find_object(id, &end);
    if (p < 0) return;
    struct children c = children_of(id, NULL);
    char *old = attr(didl + p, "childCount"), num[16];
    snprintf(num, sizeof num, "%d", c.count);
    if (old) {
        long at = strstr(didl + p, " childCount=\"") - didl + 13;
        replace_text(at, at + strlen(old), num);
    }
    free(old);
}

/* The attribute values of every <tag id="..."> in xml, in order; n receives their count. */
static char **ids_of(const char *xml, const char *tag, int *n) {
    char open[32];
    snprintf(open, sizeof open, "<%s ", tag);
    char **ids = NULL;
    *n = 0;
    for (const char *p = strstr(xml, open); p; p = strstr(p + 1, open)) {
        char *id = attr(p, "id");
        if (!id) continue;
        ids = realloc(ids, (*n + 1) * sizeof *ids);
        ids[(*n)++] = id;
    }
    return ids;
}

static void free_ids(char **ids, int n) {
    for (int i = 0; i < n; i++) free(ids[i]);
    free(ids);
}

/* True when id is an album: a container whose parent is the album root. */
static int is_album(const char *id) {
    long end, p = find_object(id, &end);
    char *root = elem_text(ddd, "rootObjectId2"), *parent = p >= 0 ? attr(didl + p, "parentID") : NULL;
    int album = p >= 0 && !strncmp(didl + p, "<container", 10) && root && parent && !strcmp(parent, root);
    free(root); free(parent);
    return album;
}

static int album_titled(const char *root, const char *title) {
    struct children c = { root, NULL, 0, 0, NULL, -1, -1, title, 0 };
    each_object(child_one, &c);
    return c.titled;
}

/* Sets the element <name>text</name> of the object at p (added before its end tag when missing). */
static void set_element(long p, long end, const char *name, const char *attrs, const char *text) {
    char *o = dupn(didl + p, end - p), open[64], *x;
    snprintf(open, sizeof open, "<%s", name);
    const char *e, *at = find_elem(o, name, &e);
    size_t n = strlen(name) * 2 + strlen(attrs) + strlen(text) + 8;
    x = malloc(n);
    snprintf(x, n, "<%s%s>%s</%s>", name, attrs, text, name);
    if (at) replace_text(p + (at - o), p + (e - o), x);
    else replace_text(end - (o[1] == 'c' ? 12 : 7), end - (o[1] == 'c' ? 12 : 7), x);
    free(x); free(o);
}

static int edit(const char *action, const char *param, int *code, char **result) {
    char *root = elem_text(ddd, "rootObjectId2");
    int nc = 0, ni = 0, ret = 0;
    char **cs = ids_of(param, "container", &nc), **is = ids_of(param, "item", &ni);
    *code = 0;
    if (!root) { *code = 720; ret = -1; }
    else if (!strcmp(action, "CreateAlbum")) {
        char *title = elem_text(param, "dc:title");
        if (!title || album_titled(root, title)) { *code = 712; ret = -1; }
        else {
            char xml[2048];
            snprintf(xml, sizeof xml, "<container id=\"%s/%d\" parentID=\"%s\" restricted=\"0\" editable=\"7\" childCount=\"0\"><dc:title>%s</dc:title>"
                     "<upnp:class>object.container.album.photoAlbum</upnp:class></container>\n", root, children_of(root, NULL).max + 1, root, title);
            append_object(xml);
            *result = strdup(xml);
            recount(root);
        }
        free(title);
    } else if (!strcmp(action, "DestroyAlbum") || !strcmp(action, "UpdateAlbumTitle")) {
        long end, p;
        if (nc != 1 || !is_album(cs[0])) { *code = 701; ret = -1; }
        else if (!strcmp(action, "UpdateAlbumTitle")) {
            char *title = elem_text(param, "dc:title");
            p = find_object(cs[0], &end);
            set_element(p, end, "dc:title", "", title ? title : "");
            free(title);
        } else {
            struct children c;
            while ((c = children_of(cs[0], NULL)).count > 0)
                replace_text(c.first, c.first_end + (didl[c.first_end] == '\n'), "");
            p = find_object(cs[0], &end);
            replace_text(p, end + (didl[end] == '\n'), "");
            recount(root);
        }
    } else if (!strcmp(action, "UpdateAlbumCreateChildItem") || !strcmp(action, "UpdateOtherAlbumCreateChildItem")
               || !strcmp(action, "UpdateAlbumDestroyChildItem")) {
        int add = strcmp(action, "UpdateAlbumDestroyChildItem") != 0;
        for (int a = 0; a < nc && !ret; a++) if (!is_album(cs[a])) { *code = 701; ret = -1; }
        for (int i = 0; i < ni && !ret; i++) {
            long end, p = find_object(is[i], &end);
            if (p < 0 || strncmp(didl + p, "<item", 5)) { *code = 701; ret = -1; }
        }
        for (int a = 0; a < nc && !ret; a++) {
            for (int i = 0; i < ni; i++) {
                long end, p = find_object(is[i], &end);
                char *ref = attr(didl + p, "refID"), *photo = ref ? ref : strdup(is[i]);
                struct children c = children_of(cs[a], photo);
                if (add && !c.hit) {
                    /* the copy: a new id in the album, parentID the album, refID the photo */
                    char *o = dupn(didl + p, end - p), head[1024];
                    const char *body = strchr(o, '>');
                    snprintf(head, sizeof head, "<item id=\"%s/%d\" parentID=\"%s\" restricted=\"0\" refID=\"%s\"", cs[a], c.max + 1, cs[a], photo);
                    char *xml = malloc(strlen(head) + strlen(body) + 2);
                    sprintf(xml, "%s%s\n", head, body);
                    append_object(xml);
                    free(xml); free(o);
                } else if (!add && (p = find_object(is[i], &end)) >= 0) {
                    char *parent = attr(didl + p, "parentID");
                    if (parent && !strcmp(parent, cs[a])) replace_text(p, end + (didl[end] == '\n'), "");
                    free(parent);
                }
                free(c.hit); free(photo);
            }
            recount(cs[a]);
        }
    } else if (!strcmp(action, "UpdateItemMessage")) {
        const char *ce, *common = find_elem(param, "pxn:commonParam", &ce);
        char *message = common ? elem_text(common, "pxn:shortMessage") : NULL;
        for (int i = 0; i < ni && !ret; i++) {
            long end, p = find_object(is[i], &end);
            if (p < 0 || strncmp(didl + p, "<item", 5)) { *code = 701; ret = -1; break; }
            /* the item's own colours, from its element in param */
            char key[600], attrs[256] = "", *color = NULL, *bg = NULL;
            snprintf(key, sizeof key, "<item id=\"%s\">", is[i]);
            const char *mine = strstr(param, key), *me, *ie = mine ? strstr(mine, "</item>") : NULL;
            const char *sm = mine ? find_elem(mine, "pxn:shortMessage", &me) : NULL;
            if (sm && ie && sm < ie) { color = attr(sm, "color"); bg = attr(sm, "bgColor"); }
            if (color && bg) snprintf(attrs, sizeof attrs, " color=\"%s\" bgColor=\"%s\"", color, bg);
            set_element(p, end, "pxn:shortMessage", attrs, message ? message : "");
            free(color); free(bg);
        }
        free(message);
    } else { *code = 401; ret = -1; }  /* an action the recorder does not know */
    free_ids(cs, nc); free_ids(is, ni); free(root);
    return ret;
}

JNIEXPORT jint JNICALL DLNA(VREDITOBJECT)(JNIEnv *env, jclass c, jstring url, jstring device, jstring action, jstring param, jobject response) {
    char *a = cstr(env, action), *p = cstr(env, param), *result = NULL;
    int code = 701, ret = -1;
    if (load_recorder() == 0 && a && p) {
        pthread_mutex_lock(&lock);
        ret = edit(a, p, &code, &result);
        pthread_mutex_unlock(&lock);
    }
    set_int(env, response, "resultCode", code);
    set_str(env, response, "result", result);
    set_str(env, response, "errorDescription", ret < 0 ? (code == 712 ? "An album with this title exists" : "Cannot process the request") : NULL);
    free(a); free(p); free(result);
    return ret;
}

struct lookup { const char *keys[3]; const char *p, *end; };

static void lookup_one(const char *p, const char *end, void *arg) {
    struct lookup *l = arg;
    char *id = attr(p, "id");
    for (int i = 0; i < 3 && !l->p; i++) {
        const char *k = l->keys[i], *hit;
        if (!k || !*k) continue;
        if ((id && !strcmp(id, k)) || ((hit = strstr(p, k)) && hit < end && hit[-1] == '>' && !strncmp(hit + strlen(k), "</res>", 6))) {
            l->p = p;
            l->end = end;
        }
    }
    free(id);
}

/* The metadata of the recording with this id or content URL; none (a null result) when unknown. */
JNIEXPORT jint JNICALL DLNA(VRGETURIMETADATA)(JNIEnv *env, jclass c, jstring uuid, jstring objectId, jstring altUri, jobject data) {
    if (load_recorder() != 0) return -1;
    char *k[3] = { cstr(env, uuid), cstr(env, objectId), cstr(env, altUri) };
    pthread_mutex_lock(&lock);
    struct lookup l = { { k[0], k[1], k[2] }, NULL, NULL };
    each_object(lookup_one, &l);
    if (l.p) {
        char *head = didl_head(), *xml = malloc(strlen(head) + (l.end - l.p) + 13);
        sprintf(xml, "%s%.*s</DIDL-Lite>", head, (int) (l.end - l.p), l.p);
        set_str(env, data, "mRecResult", xml);
        free(head); free(xml);
    }
    pthread_mutex_unlock(&lock);
    set_int(env, data, "mRecErrorCode", 0);
    for (int i = 0; i < 3; i++) free(k[i]);
    return 0;
}

/* General information: a store of attribute values, kept while the process runs. */
static struct info *find_info(const char *key) {
    for (struct info *i = general_info; i; i = i->next)
        if (!strcmp(i->key, key)) return i;
    return NULL;
}

JNIEXPORT jint JNICALL DLNA(VRGETGENERALINFO)(JNIEnv *env, jclass c, jstring uuid, jstring objId, jstring attri, jobject response) {
    char *a = cstr(env, attri);
    pthread_mutex_lock(&lock);
    struct info *i = a ? find_info(a) : NULL;
    set_int(env, response, "resultCode", 0);
    set_str(env, response, "result", i ? i->value : NULL);
    pthread_mutex_unlock(&lock);
    free(a);
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRSETGENERALINFO)(JNIEnv *env, jclass c, jstring uuid, jstring objId, jstring attri, jstring value, jobject response) {
    char *a = cstr(env, attri), *v = cstr(env, value);
    if (!a) { free(v); return -1; }
    pthread_mutex_lock(&lock);
    struct info *i = find_info(a);
    if (!i) {
        i = calloc(1, sizeof *i);
        i->key = strdup(a);
        i->next = general_info;
        general_info = i;
    }
    free(i->value);
    i->value = v;
    set_int(env, response, "resultCode", 0);
    set_str(env, response, "result", v);
    pthread_mutex_unlock(&lock);
    free(a);
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRUPDATERESUMEPOINT)(JNIEnv *env, jclass c, jstring uuid, jstring contentId, jstring point, jint timeout) {
    char *id = cstr(env, contentId), *p = cstr(env, point);
    if (!id) { free(p); return -1; }
    pthread_mutex_lock(&lock);
    struct resume *r = resume_points;
    while (r && strcmp(r->id, id)) r = r->next;
    if (!r) {
        r = calloc(1, sizeof *r);
        r->id = strdup(id);
        r->next = resume_points;
        resume_points = r;
    }
    free(r->point);
    r->point = p;
    pthread_mutex_unlock(&lock);
    free(id);
    return 0;
}

JNIEXPORT jstring JNICALL DLNA(VRGETRESUMEPOINT)(JNIEnv *env, jclass c, jstring uuid, jstring contentId, jint timeout) {
    char *id = cstr(env, contentId);
    jstring r = NULL;
    pthread_mutex_lock(&lock);
    for (struct resume *p = resume_points; id && p; p = p->next)
        if (!strcmp(p->id, id)) { r = jstr(env, p->point); break; }
    pthread_mutex_unlock(&lock);
    free(id);
    return r;
}

/* ---------------------------------------------------------------- renderer (DMC) */

static char *renderer = NULL;
static char *av_uri = NULL, *av_meta = NULL;
static const char *transport = "NO_MEDIA_PRESENT";
static long position = 0;      /* seconds, as of since */
static time_t since = 0;
static int volume = 20, mute = 0;
static int plays;              /* play requests so far; a set, play or stop cancels the one pending */

static void notify(JNIEnv *env, jclass cls, const char *action, int param, const char *value) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "native_notify_callback", "(Ljava/lang/String;ILjava/lang/String;I)V");
    (*env)->CallStaticVoidMethod(env, cls, m, jstr(env, action), param, jstr(env, value), 0);
}

static long now_position(void) {
    return position + (!strcmp(transport, "PLAYING") ? (long) (time(NULL) - since) : 0);
}

static void set_transport(JNIEnv *env, jclass cls, const char *state) {
    position = now_position();
    since = time(NULL);
    transport = state;
    char event[256];
    snprintf(event, sizeof event, "<Event><InstanceID val=\"0\"><TransportState val=\"%s\"/>"
             "<TransportStatus val=\"OK\"/></InstanceID></Event>", state);
    notify(env, cls, "dmr_transport_state", 0, event);
}

static void hms(long s, char *out, size_t n) {
    snprintf(out, n, "%ld:%02ld:%02ld", s / 3600, (s / 60) % 60, s % 60);
}

static long parse_hms(const char *t) {
    int h = 0, m = 0, s = 0;
    return (t && sscanf(t, "%d:%d:%d", &h, &m, &s) == 3) ? h * 3600L + m * 60 + s : -1;
}

/* The duration of the current media, from its metadata's res element. */
static char *duration(void) {
    const char *end, *res = av_meta ? find_elem(av_meta, "res", &end) : NULL;
    char *d = res ? attr(res, "duration") : NULL;
    return d ? d : strdup("0:00:00");
}

JNIEXPORT jint JNICALL DLNA(VRDMCINIT)(JNIEnv *env, jclass c, jint timeout) { return load_recorder(); }
JNIEXPORT jint JNICALL DLNA(VRDMCTERMINATE)(JNIEnv *env, jclass c) { return 0; }

/* The server that this thread's browse and edits address from now on. */
JNIEXPORT jint JNICALL DLNA(VRDMCSETCONNECTSERVER)(JNIEnv *env, jclass c, jstring uuid) {
    char *id = cstr(env, uuid);
    struct recorder *found = recorder_of(id);
    free(id);
    if (found) cur = found;
    return found ? 0 : -1;
}

/* The recorder is also the only renderer (the TV it drives). */
JNIEXPORT jint JNICALL DLNA(VRDMCSETCONNECTRNDERER)(JNIEnv *env, jclass c, jstring uuid) {
    char *id = cstr(env, uuid);
    if (!is_recorder(id)) { free(id); return -1; }
    free(renderer);
    renderer = id;
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMCSETAVTRANSPORTURI)(JNIEnv *env, jclass c, jint ui, jint mode, jstring url, jstring meta) {
    if (!renderer || !url) return -1;
    free(av_uri); free(av_meta);
    av_uri = cstr(env, url);
    av_meta = cstr(env, meta);
    position = 0;
    plays++;
    set_transport(env, c, "STOPPED");
    return 0;
}

/* A TV takes a moment to load what it is told to play: it reports TRANSITIONING, then PLAYING, a moment apart. */
static JavaVM *vm;
static jclass events;

static void *loading(void *play) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    usleep(300000);
    if ((intptr_t) play == plays) set_transport(env, events, "TRANSITIONING");
    usleep(300000);
    if ((intptr_t) play == plays) set_transport(env, events, "PLAYING");
    (*env)->ExceptionClear(env);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL DLNA(VRDMCPLAY)(JNIEnv *env, jclass c, jint ui, jint mode, jstring speed) {
    if (!av_uri) return -701;  /* transition not available: no media */
    pthread_t t;
    (*env)->GetJavaVM(env, &vm);
    if (!events) events = (*env)->NewGlobalRef(env, c);
    if (pthread_create(&t, NULL, loading, (void *) (intptr_t) ++plays) == 0) pthread_detach(t);
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMCPAUSE)(JNIEnv *env, jclass c, jint ui, jint mode) {
    if (strcmp(transport, "PLAYING")) return -701;
    set_transport(env, c, "PAUSED_PLAYBACK");
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMCSTOP)(JNIEnv *env, jclass c, jint ui, jint mode) {
    if (!av_uri) return -701;
    plays++;
    set_transport(env, c, "STOPPED");
    position = 0;
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMCSEEK)(JNIEnv *env, jclass c, jint ui, jint mode, jstring unit, jstring target) {
    char *t = cstr(env, target);
    long s = parse_hms(t);
    free(t);
    if (!av_uri || s < 0) return -711;  /* illegal seek target */
    position = s;
    since = time(NULL);
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMCGETPOSITIONINFO)(JNIEnv *env, jclass c, jint ui, jlong mode, jobject r) {
    char now[32], *d = duration();
    hms(now_position(), now, sizeof now);
    set_int(env, r, "Track", av_uri ? 1 : 0);
    set_str(env, r, "TrackDuration", d);
    set_str(env, r, "TrackMetaData", av_meta);
    set_str(env, r, "TrackURI", av_uri);
    set_str(env, r, "RelTime", now);
    set_str(env, r, "AbsTime", now);
    set_str(env, r, "RelCount", "2147483647");
    set_str(env, r, "AbsCount", "2147483647");
    free(d);
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMCGETMEDIAINFO)(JNIEnv *env, jclass c, jint ui, jlong mode, jobject r) {
    char *d = duration();
    set_int(env, r, "mTrack", av_uri ? 1 : 0);
    set_str(env, r, "mDuration", d);
    set_str(env, r, "mCurrentUri", av_uri);
    set_str(env, r, "mCurrentUriMetaData", av_meta);
    free(d);
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMCGETVOLUME)(JNIEnv *env, jclass c, jint ui, jstring ch) { return volume; }
JNIEXPORT jint JNICALL DLNA(VRDMCGETMUTE)(JNIEnv *env, jclass c, jint ui, jstring ch) { return mute; }

JNIEXPORT jint JNICALL DLNA(VRDMCSETVOLUME)(JNIEnv *env, jclass c, jint ui, jstring ch, jint v) {
    if (v < 0 || v > 100) return -1;
    volume = v;
    char event[128];
    snprintf(event, sizeof event, "<Event><InstanceID val=\"0\"><Volume channel=\"Master\" val=\"%d\"/></InstanceID></Event>", v);
    notify(env, c, "dmr_volume", v, event);
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMCSETMUTE)(JNIEnv *env, jclass c, jint ui, jstring ch, jint m) {
    mute = m ? 1 : 0;
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRREMOTECONTROLKEY)(JNIEnv *env, jclass c, jstring type, jstring data) {
    return renderer ? 0 : -1;
}

/* ---------------------------------------------------------------- DTCP: no keys, no content protection engine */

static int dtcp_ready = 0, dtcp_handles = 0;

JNIEXPORT jint JNICALL DLNA(native_1DTCP_1init)(JNIEnv *env, jclass c, jbyteArray key, jbyteArray srm, jint len) {
    dtcp_ready = 1;
    return 0;
}
JNIEXPORT jint JNICALL DLNA(native_1DTCP_1fin)(JNIEnv *env, jclass c) { dtcp_ready = 0; return 0; }
JNIEXPORT jint JNICALL DLNA(native_1DTCP_1setRaDevice)(JNIEnv *env, jclass c, jint t) {
    if (!dtcp_ready) return -1;
    /* The registration of this phone as the recorder's remote-access device ends in the stack's DTCP event: 0, done. */
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "dtcp_callback", "(I)V"), 0);
    return 0;
}
JNIEXPORT jint JNICALL DLNA(native_1DTCP_1setRaDeviceSync)(JNIEnv *env, jclass c, jint t) { return dtcp_ready ? 0 : -1; }
JNIEXPORT jint JNICALL DLNA(native_1DTCP_1open)(JNIEnv *env, jclass c, jstring path, jint ui, jbyte debug) {
    return dtcp_ready ? ++dtcp_handles : -1;
}
JNIEXPORT jint JNICALL DLNA(native_1DTCP_1close)(JNIEnv *env, jclass c, jint h) { return 0; }
JNIEXPORT jint JNICALL DLNA(native_1DMP_1DTCP_1open)(JNIEnv *env, jclass c, jstring path, jint ui) { return dtcp_ready ? 0 : -1; }
JNIEXPORT jint JNICALL DLNA(native_1DMP_1DTCP_1close)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL DLNA(native_1P2P_1DTCP_1open)(JNIEnv *env, jclass c, jstring path, jint ui) { return dtcp_ready ? 0 : -1; }
JNIEXPORT jint JNICALL DLNA(native_1P2P_1DTCP_1close)(JNIEnv *env, jclass c) { return 0; }

/* ---------------------------------------------------------------- P2P: reaches the one recorder directly */

static int p2p_sessions = 0;

JNIEXPORT jint JNICALL DLNA(native_1p2p_1init)(JNIEnv *env, jclass c, jbyteArray app, jbyteArray product, jint port,
        jbyteArray key, jboolean log, jstring domain, jobject assets) {
    int ok = load_recorder() == 0;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "p2p_init_cb", "(II)V");
    (*env)->CallStaticVoidMethod(env, c, m, ok ? 1 : -1, 1);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL DLNA(native_1p2p_1finish)(JNIEnv *env, jclass c, jint id) { return 0; }

/* Connects to tvId when it is the recorder's remote id; the session id goes back by p2p_set_sid_cb. */
JNIEXPORT jint JNICALL DLNA(native_1p2p_1p2p_1connect)(JNIEnv *env, jclass c, jbyteArray tvId, jbyteArray pwd,
        jint type, jint psk, jboolean ret, jint handle) {
    int n = (*env)->GetArrayLength(env, tvId);
    char *id = calloc(1, n + 1);
    (*env)->GetByteArrayRegion(env, tvId, 0, n, (jbyte *) id);
    char *remote = load_recorder() == 0 ? elem_text(ddd, "remoteDeviceId") : NULL;
    char *own = load_recorder() == 0 ? elem_text(ddd, "deviceId") : NULL;
    int ok = (remote && !strcmp(id, remote)) || (own && !strcmp(id, own)) || is_recorder(id);
    p2p_connected |= ok;
    free(own);
    int sid = handle > 0 ? handle : ++p2p_sessions;
    jmethodID set_sid = (*env)->GetStaticMethodID(env, c, "p2p_set_sid_cb", "(ILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, c, set_sid, sid, jstr(env, id));
    int addr = ip_le;
    int be = ((addr & 0xff) << 24) | ((addr >> 8 & 0xff) << 16) | ((addr >> 16 & 0xff) << 8) | (addr >> 24 & 0xff);
    jmethodID cb = (*env)->GetStaticMethodID(env, c, "p2p_connect_cb", "(IIIISS)V");
    (*env)->CallStaticVoidMethod(env, c, cb, ok ? 1 : -2, sid, be, be, (jshort) 0, (jshort) 0);
    free(id); free(remote);
    return ok ? 0 : -2;
}

JNIEXPORT jint JNICALL DLNA(native_1p2p_1p2p_1disconnect)(JNIEnv *env, jclass c, jint sid) {
    p2p_connected = 0;
    jmethodID cb = (*env)->GetStaticMethodID(env, c, "p2p_disconnect_cb", "(II)V");
    (*env)->CallStaticVoidMethod(env, c, cb, 1, sid);
    return 0;
}

/*
 * A take-out download (DownloadTaskManager, through DtcpManager): a is the recorder's take-out
 * stream URL, b the download's folder, where the stream is saved as stream.ts. The progress is the
 * milliseconds of the recording received (the recorder sends one TS packet a second of it).
 */
#define TS_PACKET 188
#define DOWNLOAD_CANCELLED (-2146959338)
static volatile int download_ms = 0, download_cancel = 0;

JNIEXPORT jint JNICALL DLNA(native_1download_1content)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d, jint port,
        jint mode, jstring key, jint psk, jstring t, jstring h, jstring u) {
    char *url = cstr(env, a), *dir = cstr(env, b), host[256] = "", path[1024] = "/", ps[16], buf[8192], file[2048];
    int at = 80, ret = -1, s = -1, fd = -1;
    long long got = 0;
    struct addrinfo *ai = NULL, hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM };
    download_ms = 0;
    download_cancel = 0;
    if (!url || !dir || sscanf(url, "http://%255[^:/]:%d%1023s", host, &at, path) < 2) goto done;
    snprintf(ps, sizeof ps, "%d", at);
    if (getaddrinfo(host, ps, &hints, &ai) != 0 || (s = socket(AF_INET, SOCK_STREAM, 0)) < 0
            || connect(s, ai->ai_addr, ai->ai_addrlen) != 0) goto done;
    int n = snprintf(buf, sizeof buf, "GET %s HTTP/1.0\r\nHost: %s:%d\r\nConnection: close\r\n\r\n", path, host, at);
    if (write(s, buf, n) != n) goto done;
    size_t len = 0;
    ssize_t r;
    char *body = NULL;
    while (!body && len < sizeof buf - 1 && (r = read(s, buf + len, sizeof buf - 1 - len)) > 0) {
        buf[len += r] = 0;
        body = strstr(buf, "\r\n\r\n");
    }
    int status = 0;
    if (!body || sscanf(buf, "HTTP/%*s %d", &status) != 1 || status != 200) goto done;
    mkdir(dir, 0755);
    snprintf(file, sizeof file, "%s/stream.ts", dir);
    if ((fd = open(file, O_WRONLY | O_CREAT | O_TRUNC, 0644)) < 0) goto done;
    body += 4;
    r = buf + len - body;
    do {
        if (download_cancel) { ret = DOWNLOAD_CANCELLED; goto done; }
        if (r > 0 && write(fd, body, r) != r) goto done;
        got += r;
        download_ms = (int) (got / TS_PACKET * 1000);
        body = buf;
    } while ((r = read(s, buf, sizeof buf)) > 0);
    ret = r == 0 ? 0 : -1;
done:
    if (fd >= 0) close(fd);
    if (s >= 0) close(s);
    if (ai) freeaddrinfo(ai);
    free(url); free(dir);
    return ret;
}
JNIEXPORT jint JNICALL DLNA(native_1get_1download_1progress)(JNIEnv *env, jclass c) { return download_ms; }
JNIEXPORT jint JNICALL DLNA(native_1cancel_1download_1content)(JNIEnv *env, jclass c) { download_cancel = 1; return 0; }

/* ---------------------------------------------------------------- DMP and P2P players (the DMP's HTTP side is below) */

static int dmp_port = 0, dmp_prepared = 0, p2p_player = 0;

JNIEXPORT jint JNICALL DLNA(VRDMPINIT)(JNIEnv *env, jclass c, jint t) { return load_recorder(); }
JNIEXPORT jint JNICALL DLNA(VRDMPEND)(JNIEnv *env, jclass c) { dmp_prepared = 0; return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPSTOPTHREADS)(JNIEnv *env, jclass c) { dmp_prepared = 0; return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPSTOP)(JNIEnv *env, jclass c) { dmp_prepared = 0; return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPSEEK)(JNIEnv *env, jclass c, jlong t, jchar f) { return dmp_prepared ? 0 : -1; }
JNIEXPORT jint JNICALL DLNA(VRDMPSETPORT)(JNIEnv *env, jclass c, jint port) { dmp_port = port; return 0; }
static char dmp_playlist[256] = "";
static int dmp_serve(char *source);     /* the engine's HTTP side, below */
static int open_source(long long *len);
JNIEXPORT jint JNICALL DLNA(VRDMPSETPLAYCONTENT)(JNIEnv *env, jclass c, jstring s, jstring f) {
    long long len;
    int r = dmp_serve(cstr(env, s)), src = r == 0 ? open_source(&len) : -1;
    if (src >= 0) close(src);
    dmp_prepared = src >= 0;            /* prepared once the source answers */
    return r;
}
JNIEXPORT jint JNICALL DLNA(VRDMPSETPLAYLISTFILENAME)(JNIEnv *env, jclass c, jstring s) {
    char *p = cstr(env, s);
    snprintf(dmp_playlist, sizeof dmp_playlist, "%s", p ? p : "");
    free(p);
    return 0;
}
JNIEXPORT jint JNICALL DLNA(VRDMPSETDOCUMENTROOT)(JNIEnv *env, jclass c, jstring s) { return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPSETCONTENTTYPE)(JNIEnv *env, jclass c, jint t) { return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPSetContextForSOAPBuilding)(JNIEnv *env, jclass c, jstring u, jstring s) { return 0; }
JNIEXPORT jint JNICALL DLNA(native_1dmp_1pause)(JNIEnv *env, jclass c) { return dmp_prepared ? 0 : -1; }
JNIEXPORT jint JNICALL DLNA(native_1dmp_1unpause)(JNIEnv *env, jclass c) { return dmp_prepared ? 0 : -1; }
JNIEXPORT jint JNICALL DLNA(native_1dmp_1is_1prepared)(JNIEnv *env, jclass c) { return dmp_prepared; }
JNIEXPORT jint JNICALL DLNA(native_1dmp_1get_1debug_1info)(JNIEnv *env, jclass c, jobject o) { return 0; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1get_1debug_1info)(JNIEnv *env, jclass c, jobject o) { return 0; }
JNIEXPORT jint JNICALL DLNA(native_1dmp_1set_1player_1params)(JNIEnv *env, jclass c, jstring r, jstring p, jstring m,
        jint v, jint n, jboolean d) { return 0; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1create_1player)(JNIEnv *env, jclass c) { p2p_player = 1; return 0; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1delete_1player)(JNIEnv *env, jclass c) { p2p_player = 0; return 0; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1is_1prepared)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1set_1play_1content)(JNIEnv *env, jclass c, jstring s) { return -1; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1set_1playlistFileName)(JNIEnv *env, jclass c, jstring s) { return p2p_player ? 0 : -1; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1set_1playerDocumentRootParam)(JNIEnv *env, jclass c, jstring s) { return p2p_player ? 0 : -1; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1set_1playerPortParam)(JNIEnv *env, jclass c, jint p) { return p2p_player ? 0 : -1; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1player_1stop_1threads)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1player_1seek)(JNIEnv *env, jclass c, jlong t, jchar f) { return -1; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1player_1stop)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1player_1pause)(JNIEnv *env, jclass c) { return -1; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1player_1unpause)(JNIEnv *env, jclass c) { return -1; }
JNIEXPORT jint JNICALL DLNA(native_1p2p_1set_1player_1params)(JNIEnv *env, jclass c, jstring r, jint v, jint n, jboolean d) {
    return p2p_player ? 0 : -1;
}

/* Thumbnails come from the recorder's thumbnail service, which the stand-in does not have. */
JNIEXPORT jbyteArray JNICALL DLNA(native_1create_1thumbnail)(JNIEnv *env, jclass c, jint f, jstring n, jint o, jstring t, jstring s) {
    return NULL;
}
JNIEXPORT jint JNICALL DLNA(native_1cancel_1create_1thumbnail)(JNIEnv *env, jclass c) { return 0; }

/*
 * Uploads from the phone (CreateObjectRequest, then FileUploader). A file's element is a res whose
 * protocolInfo carries the file's MIME type (from its name) and the app's marker. Create object
 * files a new item under the day of its date (UTC) in the photos (objectId1; the day's container
 * is made when missing), or in the container named, with the app's private mode and short message,
 * and in each album that albumList names (titles, tab-separated); it answers the item, each res
 * with the importUri that takes its file. The import (a POST of the file to that URI) reports its
 * progress as it reads and records the bytes received as the res's size; a cancel stops it.
 */
static int uploads = 0;
static volatile int import_cancel = 0;
/* The bytes that each import received, under its res URL's file name, served as that photo. */
struct upload_file { char *name, *bytes; long len; struct upload_file *next; };
static struct upload_file *upload_files = NULL;

static const char *mime_of(const char *path) {
    const char *dot = strrchr(path, '.');
    static const char *types[][2] = { { ".jpg", "image/jpeg" }, { ".jpeg", "image/jpeg" }, { ".mpo", "image/mpo" },
        { ".mp4", "video/mp4" }, { ".3gp", "video/3gpp" }, { ".mov", "video/quicktime" } };
    for (size_t i = 0; dot && i < sizeof types / sizeof *types; i++)
        if (!strcasecmp(dot, types[i][0])) return types[i][1];
    return "application/octet-stream";
}

JNIEXPORT jint JNICALL DLNA(VRDMPRMXCREATEELEMENT)(JNIEnv *env, jclass c, jstring id, jstring xml, jobject response) {
    char *path = cstr(env, id), *marker = cstr(env, xml), el[1024];
    struct stat st;
    int n = -1;
    if (path && stat(path, &st) == 0 && S_ISREG(st.st_mode)) {
        n = snprintf(el, sizeof el, "<res protocolInfo=\"http-get:*:%s:%s\" size=\"%lld\"></res>", mime_of(path),
                     marker && *marker ? marker : "*", (long long) st.st_size);
        set_str(env, response, "mElement", el);
    }
    free(path); free(marker);
    return n;
}

struct album { const char *root, *title; char *id; };

static void album_one(const char *p, const char *end, void *arg) {
    struct album *a = arg;
    char *parent = attr(p, "parentID"), *o = dupn(p, end - p), *t = elem_text(o, "dc:title");
    if (!a->id && parent && !strcmp(parent, a->root) && t && !strcmp(t, a->title)) a->id = attr(p, "id");
    free(parent); free(o); free(t);
}

/* The arguments as CreateObjectRequest passes them: control URL, service type, container, file, date (epoch s), res elements, common elements. */
JNIEXPORT jint JNICALL DLNA(VRDMPRMXCREATEOBJECT)(JNIEnv *env, jclass c, jstring u, jstring x, jstring l, jstring ci, jint b,
        jstring t, jstring f, jobjectArray p, jobjectArray pl, jobject response) {
    char *container = cstr(env, l), *path = cstr(env, ci), *elements = cstr(env, t), *common = cstr(env, f), *url = cstr(env, u);
    struct recorder *keep = cur;
    cur = recorder_at(url);     /* the recorder whose control URL it is */
    char *photos = load_recorder() == 0 ? elem_text(ddd, "objectId1") : NULL, *base = photos ? elem_text(ddd, "URLBase") : NULL;
    int ret = -1, any = !container || !strcmp(container, "DLNA.ORG_AnyContainer");
    long end;
    pthread_mutex_lock(&lock);
    if (!photos || !base || !path || !elements || !strstr(elements, "<res ")) {
        set_int(env, response, "mErrorCode", 402);
        set_str(env, response, "mErrorDescription", "Invalid Args");
    } else if (!any && find_object(container, &end) < 0) {
        set_int(env, response, "mErrorCode", 710);
        set_str(env, response, "mErrorDescription", "No such container");
    } else {
        time_t when = b;
        struct tm tm;
        char day[600], date[32], id[700], head[2048];
        gmtime_r(&when, &tm);
        strftime(date, sizeof date, "%Y-%m-%dT%H:%M:%S", &tm);
        snprintf(day, sizeof day, "%s/%04d%02d%02d", photos, tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday);
        if (any && find_object(day, &end) < 0) {
            snprintf(head, sizeof head, "<container id=\"%s\" parentID=\"%s\" restricted=\"1\" childCount=\"0\"><dc:title>%.10s</dc:title>"
                     "<upnp:class>object.container</upnp:class></container>\n", day, photos, date);
            append_object(head);
            recount(photos);
        }
        const char *into = any ? day : container, *name = strrchr(path, '/') ? strrchr(path, '/') + 1 : path, *e1;
        snprintf(id, sizeof id, "%s/%d", into, children_of(into, NULL).max + 1);
        size_t cap = strlen(elements) * 3 + (common ? strlen(common) : 0) + 4096, k;
        char *xml = malloc(cap);
        k = snprintf(xml, cap, "<item id=\"%s\" parentID=\"%s\" restricted=\"0\"><dc:title>%s</dc:title><dc:date>%s</dc:date><upnp:class>%s</upnp:class>",
                     id, into, name, date, strstr(elements, ":video/") ? "object.item.videoItem" : "object.item.imageItem.photo");
        const char *keep[] = { "pxn:privateMode", "pxn:shortMessage" };
        for (int i = 0; i < 2; i++) {
            const char *el = common ? find_elem(common, keep[i], &e1) : NULL;
            if (el) k += snprintf(xml + k, cap - k, "%.*s", (int) (e1 - el), el);
        }
        int n = ++uploads, r = 0;
        const char *dot = strrchr(name, '.');
        for (const char *q = strstr(elements, "<res "); q; q = strstr(q + 1, "<res "), r++) {
            char *pi = attr(q, "protocolInfo");
            k += snprintf(xml + k, cap - k, "<res protocolInfo=\"%s\" size=\"0\" importUri=\"%simport/%d/%d\">%sphoto/u%d-%d%s</res>",
                          pi ? pi : "", base, n, r, base, n, r, dot ? dot : "");
            free(pi);
        }
        snprintf(xml + k, cap - k, "</item>\n");
        append_object(xml);
        recount(into);
        /* the albums that albumList names get the item, as an album's child item adds it */
        char *root = elem_text(ddd, "rootObjectId2"), *list = common ? elem_text(common, "pxn:albumList") : NULL, *save = NULL;
        for (char *title = list ? strtok_r(list, "\t", &save) : NULL; root && title; title = strtok_r(NULL, "\t", &save)) {
            struct album a = { root, title, NULL };
            each_object(album_one, &a);
            if (!a.id) continue;
            char param[1500], *res = NULL;
            int code;
            snprintf(param, sizeof param, "<container id=\"%s\"></container><item id=\"%s\"></item>", a.id, id);
            edit("UpdateAlbumCreateChildItem", param, &code, &res);
            free(a.id); free(res);
        }
        free(root); free(list);
        char *dh = didl_head(), *out = malloc(strlen(dh) + strlen(xml) + 13);
        sprintf(out, "%s%s</DIDL-Lite>", dh, xml);
        set_int(env, response, "mErrorCode", 0);
        set_str(env, response, "mResult", out);
        free(dh); free(out); free(xml);
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    free(container); free(path); free(elements); free(common); free(photos); free(base); free(url);
    cur = keep;
    return ret;
}
JNIEXPORT jint JNICALL DLNA(VRDMPRMXCANCELHTTPREQUEST)(JNIEnv *env, jclass c) { import_cancel = 1; return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPRMXUPLOADINIT)(JNIEnv *env, jclass c) { import_cancel = 0; return 0; }

static char *req_str(JNIEnv *env, jobject req, const char *field) {
    jobject v = (*env)->GetObjectField(env, req, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, req), field, "Ljava/lang/String;"));
    return cstr(env, v);
}

/* The import of a file that create object announced: a POST to its importUri, u the title that progress reports carry. */
JNIEXPORT jint JNICALL DLNA(VRDMPRMXEXECUTEHTTPREQUEST)(JNIEnv *env, jclass c, jstring u, jobject req, jobject res,
        jobjectArray k, jobjectArray v, jint t) {
    char *url = req_str(env, req, "mUrl"), *file = req_str(env, req, "mFilePath"), *method = req_str(env, req, "mHttpMethod"), key[1100];
    int status = 404, ret = 0, known;
    struct recorder *keep = cur;
    cur = recorder_at(url);     /* the recorder whose import URI it is */
    snprintf(key, sizeof key, " importUri=\"%s\"", url ? url : "");
    pthread_mutex_lock(&lock);
    known = url && load_recorder() == 0 && strstr(didl, key) != NULL;
    pthread_mutex_unlock(&lock);
    FILE *in = known && method && !strcmp(method, "POST") && file ? fopen(file, "rb") : NULL;
    if (known && (!method || strcmp(method, "POST"))) status = 405;
    else if (known && !in) ret = -1;
    else if (in) {
        jmethodID progress = (*env)->GetStaticMethodID(env, c, "notify_upload_progress", "(Ljava/lang/String;JJ)V");
        char buf[65536];
        size_t n;
        long long got = 0, total;
        fseek(in, 0, SEEK_END);
        total = ftell(in);
        fseek(in, 0, SEEK_SET);
        char *bytes = malloc(total > 0 ? total : 1);
        while (!import_cancel && (n = fread(buf, 1, sizeof buf, in)) > 0) {
            if (got + (long long) n <= total) memcpy(bytes + got, buf, n);
            got += n;
            (*env)->CallStaticVoidMethod(env, c, progress, u, (jlong) got, (jlong) total);
        }
        if (import_cancel || got != total) ret = -1;
        else {
            char num[32];
            snprintf(num, sizeof num, "%lld", got);
            pthread_mutex_lock(&lock);
            char *at = strstr(didl, key), *size = at;
            while (size && size > didl && *size != '<') size--;
            size = size ? strstr(size, " size=\"") : NULL;
            if (at && size && size < at) replace_text(size + 7 - didl, strchr(size + 7, '"') - didl, num);
            char *text = (at = strstr(didl, key)) ? strchr(at, '>') : NULL, *stop = text ? strchr(text, '<') : NULL, *name = stop;
            while (name && name > text && name[-1] != '/') name--;
            if (name && name < stop) {      /* the photo that the res names is served as these bytes */
                struct upload_file *uf = malloc(sizeof *uf);
                *uf = (struct upload_file) { dupn(name, stop - name), bytes, got, upload_files };
                upload_files = uf;
                bytes = NULL;
            }
            pthread_mutex_unlock(&lock);
            status = 200;
        }
        free(bytes);
        fclose(in);
    }
    set_int(env, res, "mStatusCode", status);
    free(url); free(file); free(method);
    cur = keep;
    return ret;
}

/* ---------------------------------------------------------------- events and sockets */

static int free_port(int from) {
    for (int port = from; port < from + 1000; port++) {
        int s = socket(AF_INET, SOCK_STREAM, 0);
        struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_ANY) };
        int ok = bind(s, (struct sockaddr *) &a, sizeof a) == 0;
        close(s);
        if (ok) return port;
    }
    return -1;
}

JNIEXPORT jint JNICALL DLNA(VRGETPORT)(JNIEnv *env, jclass c, jint from) { return free_port(from); }
JNIEXPORT jint JNICALL DLNA(start_1event_1monitor)(JNIEnv *env, jclass c, jstring u, jstring url) { return 0; }
JNIEXPORT jint JNICALL DLNA(stop_1event_1monitor)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL DLNA(native_1startSubscribe)(JNIEnv *env, jclass c, jstring id, jstring url) { return url ? 0 : -1; }
JNIEXPORT void JNICALL DLNA(native_1stopSubscribe)(JNIEnv *env, jclass c, jstring id) { }

/* A plain HTTP/1.0 GET of url; host, when given, is sent as the Host header. */
JNIEXPORT jint JNICALL DLNA(native_1http_1get)(JNIEnv *env, jclass c, jstring jurl, jstring jhost, jint timeout, jobject response) {
    char *url = cstr(env, jurl), *hosthdr = cstr(env, jhost), host[256] = "", path[1024] = "/";
    int port = 80, ret = -1;
    if (!url || sscanf(url, "http://%255[^:/]:%d%1023s", host, &port, path) < 2) {
        port = 80;
        if (!url || sscanf(url, "http://%255[^:/]%1023s", host, path) < 1) goto done;
    }
    struct addrinfo *ai = NULL, hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM };
    char ps[16];
    snprintf(ps, sizeof ps, "%d", port);
    if (getaddrinfo(host, ps, &hints, &ai) != 0) goto done;
    int s = socket(AF_INET, SOCK_STREAM, 0);
    struct timeval tv = { timeout > 0 ? timeout : 10, 0 };
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (connect(s, ai->ai_addr, ai->ai_addrlen) == 0) {
        char req[1536];
        int n = snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", path, hosthdr ? hosthdr : host);
        if (write(s, req, n) == n) {
            size_t len = 0, cap = 4096;
            char *buf = malloc(cap);
            ssize_t r;
            while ((r = read(s, buf + len, cap - len - 1)) > 0)
                if ((len += r) + 1 >= cap) buf = realloc(buf, cap *= 2);
            buf[len] = 0;
            char *body = strstr(buf, "\r\n\r\n");
            int status = 0;
            if (body && sscanf(buf, "HTTP/%*s %d", &status) == 1) {
                *body = 0;
                char *ct = strcasestr(buf, "\r\nContent-Type:"), ctype[128] = "";
                if (ct) sscanf(ct + 15, " %127[^\r\n]", ctype);
                set_int(env, response, "status", status);
                set_str(env, response, "headerData", buf);
                set_str(env, response, "bodyData", body + 4);
                set_str(env, response, "contentData", body + 4);
                set_str(env, response, "contentType", ctype);
                ret = 0;
            }
            free(buf);
        }
    }
    close(s);
    freeaddrinfo(ai);
done:
    free(url); free(hosthdr);
    return ret;
}

/* ---------------------------------------------------------------- httpd (files of a root folder) and its proxy */

struct server { int sock; char *root; pthread_t thread; volatile int conn, peer; };   /* conn, peer: the connection served, its upstream (0 none) */
static struct server httpd = { -1 }, proxy = { -1 };

static void reply(int c, const char *status, const char *type, const char *body) {
    char head[256];
    size_t n = body ? strlen(body) : 0;
    int h = snprintf(head, sizeof head, "HTTP/1.0 %s\r\nContent-Type: %s\r\nContent-Length: %zu\r\nConnection: close\r\n\r\n", status, type, n);
    if (write(c, head, h) == h && n && write(c, body, n) < 0) { }
}

/*
 * A photo's picture, which also serves as its thumbnail: the last segment of a path (the app asks for
 * a res URL's file name alone) names an upload's bytes or else a file of the photo folder beside
 * the recorder file (stubs/native/photo: a small JPEG of one colour each).
 */
static void photo_file(int c, const char *path) {
    const char *name = strrchr(path, '/') ? strrchr(path, '/') + 1 : path, *from = recorder_path();
    const char *dir = strrchr(from, '/');
    char file[2048], head[256], *bytes = NULL;
    long len = 0;
    pthread_mutex_lock(&lock);
    for (struct upload_file *u = upload_files; u && !bytes; u = u->next)
        if (!strcmp(u->name, name)) { bytes = malloc(u->len + 1); memcpy(bytes, u->bytes, len = u->len); }
    pthread_mutex_unlock(&lock);
    snprintf(file, sizeof file, "%.*sphoto/%s", dir ? (int) (dir - from + 1) : 0, from, name);
    if (!bytes && *name && *name != '.') bytes = read_all(file, &len);
    if (!bytes) { reply(c, "404 Not Found", "text/plain", NULL); return; }
    int h = snprintf(head, sizeof head, "HTTP/1.0 200 OK\r\nContent-Type: %s\r\nContent-Length: %ld\r\nConnection: close\r\n\r\n",
            mime_of(name), len);
    if (write(c, head, h) == h && write(c, bytes, len) < 0) { }
    free(bytes);
}

static void put_bits(unsigned char *b, long *p, unsigned v, int n) {
    while (n--) { if (v >> n & 1) b[*p >> 3] |= 0x80 >> (*p & 7); ++*p; }
}

/*
 * An AAC res's stream: silence as ADTS frames (AAC LC, no CRC) of its sampleFrequency and nrAudioChannels,
 * 1024 samples a frame for as long as its duration. A frame's raw_data_block holds a silent element (no
 * spectral data) for an odd channel (SCE) and each pair (CPE), a fill element that pads the frames to the
 * res's size, and END; where a fill element can't make that size, *len becomes what the frames come to.
 */
static unsigned char *adts_silence(const char *res, long *len) {
    static const long rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
    char *a[3] = { attr(res, "sampleFrequency"), attr(res, "nrAudioChannels"), attr(res, "duration") };
    int sf = 4, ch = a[1] ? atoi(a[1]) : 2, cfg = ch == 8 ? 7 : ch;
    double h = 0, m = 0, s = 0;
    for (int i = 0; i < 13; i++) if (a[0] && atol(a[0]) == rates[i]) sf = i;
    if (a[2]) sscanf(a[2], "%lf:%lf:%lf", &h, &m, &s);
    free(a[0]); free(a[1]); free(a[2]);
    long n = (long) ((((h * 60 + m) * 60 + s) * rates[sf] + 1023) / 1024), e = ch / 2 * 52 + ch % 2 * 29;
    long f = n ? *len / n : 0, extra = n ? *len % n : 0, min = 7 + (e + 17) / 8, max = 7 + (e + 18 + 8 * 269) / 8;   /* fill: 0 to 269 bytes */
    if (f < min || f >= max) { f = f < min ? min : max; extra = 0; }
    unsigned char *bytes = calloc((*len = n * f + extra) + 1, 1), *b = bytes;
    for (long i = 0; i < n; b += f + (i++ < extra)) {
        long fl = f + (i < extra), p = 56, fill = 8 * (fl - 7) - e - 10, c = fill < 120 ? fill / 8 : (fill - 8) / 8;
        /* MPEG-4, no CRC, LC, its rate and channels, the frame's length, buffer fullness 0x7ff, one raw_data_block */
        unsigned char head[7] = { 0xff, 0xf1, 1 << 6 | sf << 2 | cfg >> 2, (cfg & 3) << 6 | fl >> 11, fl >> 3 & 0xff, (fl & 7) << 5 | 0x1f, 0xfc };
        memcpy(b, head, 7);
        p += ch % 2 * 29;
        for (int k = 0; k < ch / 2; k++, p += 45) put_bits(b, &p, 1 << 4 | k, 7);
        put_bits(b, &p, 6, 3);
        put_bits(b, &p, fill < 120 ? c : 15, 4);   /* the fill's count, or 15 and an escape count (c - 14) */
        if (fill >= 120) put_bits(b, &p, c - 14, 8);
        for (long j = 0; j < c; j++) put_bits(b, &p, j ? 0xa5 : 0, 8);
        put_bits(b, &p, 7, 3);
    }
    return bytes;
}

/*
 * A track, which the app asks for on the recorder's music port by its file name alone: the res of
 * the recorder file whose URL ends in that name, as many bytes as its size gives; a WAV is silence
 * (a PCM header of its sampleFrequency, nrAudioChannels and bitsPerSample, then zeros), an AAC
 * (audio/mp4) silent ADTS frames, others zeros.
 */
static void music_file(int c, const char *path) {
    char key[1100], head[256], type[64] = "application/octet-stream";
    snprintf(key, sizeof key, "%s</res>", strrchr(path, '/'));
    const char *res = strlen(key) > 7 ? strstr(file_text, key) : NULL;
    while (res && res > file_text && strncmp(res, "<res ", 5)) res--;
    char *size = res ? attr(res, "size") : NULL, *info = res ? attr(res, "protocolInfo") : NULL;
    if (!size || !info) { free(size); free(info); reply(c, "404 Not Found", "text/plain", NULL); return; }
    sscanf(info, "%*[^:]:%*[^:]:%63[^:]", type);
    long len = atol(size);
    unsigned char *bytes = !strcmp(type, "audio/mp4") ? adts_silence(res, &len) : calloc(len + 44, 1);
    if (!strcmp(type, "audio/wav") && len >= 44) {
        char *a[3] = { attr(res, "sampleFrequency"), attr(res, "nrAudioChannels"), attr(res, "bitsPerSample") };
        unsigned long rate = a[0] ? atol(a[0]) : 44100, ch = a[1] ? atol(a[1]) : 2, bits = a[2] ? atol(a[2]) : 16;
        unsigned long v[] = { len - 8, 16, 1 | ch << 16, rate, rate * ch * bits / 8, ch * bits / 8 | bits << 16, len - 44 };
        memcpy(bytes, "RIFF....WAVEfmt ", 16);
        memcpy(bytes + 36, "data", 4);
        for (int i = 0; i < 7; i++)
            for (int b = 0; b < 4; b++) bytes[(i == 0 ? 4 : i == 6 ? 40 : 12 + 4 * i) + b] = v[i] >> 8 * b & 0xff;
        free(a[0]); free(a[1]); free(a[2]);
    }
    int h = snprintf(head, sizeof head, "HTTP/1.0 200 OK\r\nContent-Type: %s\r\nContent-Length: %ld\r\nConnection: close\r\n\r\n", type, len);
    if (write(c, head, h) == h && write(c, bytes, len) < 0) { }
    free(bytes); free(size); free(info);
}

/*
 * A proxy request names its target as /host:port/path. The recorder's own address answers with
 * its description and its photos, its music port (60014) with its tracks; any other target is
 * fetched and relayed as it comes.
 */
static void proxy_request(int c, const char *path) {
    char target[256] = "", rest[1024] = "/", own[256] = "", host[256];
    int port = 80;
    if (sscanf(path, "/%255[^/]%1023s", target, rest) < 1) { reply(c, "404 Not Found", "text/plain", NULL); return; }
    char *base = load_recorder() == 0 ? elem_text(ddd, "URLBase") : NULL;
    if (base) sscanf(base, "http://%255[^/]", own);
    free(base);
    snprintf(host, sizeof host, "%.*s:60014", (int) strcspn(own, ":"), own);
    if (*own && !strcmp(target, host)) { music_file(c, rest); return; }
    if (*own && !strcmp(target, own)) {
        if (!strcmp(rest, DESCRIPTION_PATH)) reply(c, "200 OK", "text/xml", ddd);
        else photo_file(c, rest);
        return;
    }
    if (sscanf(target, "%255[^:]:%d", host, &port) < 1) { reply(c, "400 Bad Request", "text/plain", NULL); return; }
    struct addrinfo *ai = NULL, hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM };
    char ps[16], req[1536], buf[8192];
    snprintf(ps, sizeof ps, "%d", port);
    int s = -1;
    if (getaddrinfo(host, ps, &hints, &ai) == 0 && (s = socket(AF_INET, SOCK_STREAM, 0)) >= 0
            && (proxy.peer = s) >= 0 && connect(s, ai->ai_addr, ai->ai_addrlen) == 0) {
        int n = snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", rest, target);
        ssize_t r;
        if (write(s, req, n) == n)
            while ((r = read(s, buf, sizeof buf)) > 0 && write(c, buf, r) == r) { }
    } else {
        reply(c, "502 Bad Gateway", "text/plain", NULL);
    }
    proxy.peer = 0;
    if (s >= 0) close(s);
    if (ai) freeaddrinfo(ai);
}

static void *serve(void *arg) {
    struct server *sv = arg;
    int c;
    while ((c = accept(sv->sock, NULL, NULL)) >= 0) {
        sv->conn = c;
        char req[2048] = "", path[1024] = "", file[2048];
        ssize_t n = read(c, req, sizeof req - 1);
        if (n > 0 && sscanf(req, "GET %1023s", path) == 1 && sv == &proxy) {
            proxy_request(c, path);
        } else if (n > 0 && *path && !strstr(path, "..")) {
            char *q = strchr(path, '?');
            if (q) *q = 0;
            snprintf(file, sizeof file, "%s%s", sv->root, path);
            int fd = open(file, O_RDONLY);
            struct stat st;
            if (fd >= 0 && fstat(fd, &st) == 0 && S_ISREG(st.st_mode)) {
                char head[256], buf[8192];
                int h = snprintf(head, sizeof head, "HTTP/1.0 200 OK\r\nContent-Length: %lld\r\nConnection: close\r\n\r\n", (long long) st.st_size);
                if (write(c, head, h) == h)
                    while ((n = read(fd, buf, sizeof buf)) > 0 && write(c, buf, n) == n) { }
            } else {
                reply(c, "404 Not Found", "text/plain", NULL);
            }
            if (fd >= 0) close(fd);
        }
        sv->conn = 0;
        close(c);
    }
    return NULL;
}

static jboolean start_server(JNIEnv *env, struct server *sv, jstring root, int port) {
    if (sv->sock >= 0 || !root) return sv->sock >= 0;
    int s = socket(AF_INET, SOCK_STREAM, 0), on = 1;
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_ANY) };
    if (bind(s, (struct sockaddr *) &a, sizeof a) != 0 || listen(s, 8) != 0) { close(s); return JNI_FALSE; }
    sv->sock = s;
    sv->root = cstr(env, root);
    pthread_create(&sv->thread, NULL, serve, sv);
    return JNI_TRUE;
}

static void stop_server(struct server *sv) {
    if (sv->sock < 0) return;
    shutdown(sv->sock, SHUT_RDWR);
    if (sv->conn > 0) shutdown(sv->conn, SHUT_RDWR);   /* a connection still being served ends too, so the join returns */
    if (sv->peer > 0) shutdown(sv->peer, SHUT_RDWR);
    close(sv->sock);
    pthread_join(sv->thread, NULL);
    sv->sock = -1;
    free(sv->root);
}

JNIEXPORT jboolean JNICALL HTTPD(native_1start_1httpd)(JNIEnv *env, jclass c, jstring root, jint port) { return start_server(env, &httpd, root, port); }
JNIEXPORT jint JNICALL HTTPD(native_1get_1emptytcpport)(JNIEnv *env, jclass c, jint from) { return free_port(from); }
JNIEXPORT void JNICALL HTTPD(native_1stop_1httpd)(JNIEnv *env, jclass c) { stop_server(&httpd); }
JNIEXPORT jboolean JNICALL PROXY(native_1start_1httpd_1proxy)(JNIEnv *env, jclass c, jstring root, jint port) { return start_server(env, &proxy, root, port); }
JNIEXPORT jint JNICALL PROXY(native_1get_1emptyproxytcpport)(JNIEnv *env, jclass c, jint from) { return free_port(from); }
JNIEXPORT void JNICALL PROXY(native_1stop_1httpd_1proxy)(JNIEnv *env, jclass c) { stop_server(&proxy); }

/* File access under the httpd root; mode is fopen's ("w+" creates or truncates). */
JNIEXPORT jint JNICALL HTTPD(native_1httpd_1open_1file)(JNIEnv *env, jclass c, jstring path, jstring mode) {
    char *p = cstr(env, path), *m = cstr(env, mode);
    int flags = (m && (m[0] == 'w' || m[0] == 'a')) ? O_RDWR | O_CREAT | (m[0] == 'w' ? O_TRUNC : O_APPEND) : O_RDONLY;
    int fd = p ? open(p, flags, 0644) : -1;
    free(p); free(m);
    return fd;
}

JNIEXPORT jint JNICALL HTTPD(native_1httpd_1write_1file)(JNIEnv *env, jclass c, jint fd, jbyteArray buf, jint size) {
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    int n = write(fd, b, size);
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    return n;
}

JNIEXPORT void JNICALL HTTPD(native_1httpd_1close_1file)(JNIEnv *env, jclass c, jint fd) { if (fd >= 0) close(fd); }

JNIEXPORT void JNICALL HTTPD(native_1httpd_1remove_1file)(JNIEnv *env, jclass c, jstring path) {
    char *p = cstr(env, path);
    if (p) unlink(p);
    free(p);
}

static void remove_tree(const char *path) {
    DIR *d = opendir(path);
    struct dirent *e;
    char sub[4096];
    while (d && (e = readdir(d)) != NULL) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        snprintf(sub, sizeof sub, "%s/%s", path, e->d_name);
        struct stat st;
        if (lstat(sub, &st) == 0 && S_ISDIR(st.st_mode)) remove_tree(sub); else unlink(sub);
    }
    if (d) closedir(d);
    rmdir(path);
}

JNIEXPORT void JNICALL HTTPD(native_1httpd_1remove_1dir)(JNIEnv *env, jclass c, jstring path) {
    char *p = cstr(env, path);
    if (p) remove_tree(p);
    free(p);
}

/* ---------------------------------------------------------------- the recorder's own HTTP server */

/*
 * The recorder answers on its URLBase port once its description is loaded: the takeout list
 * (ttl_takeout_list.cgi, CSV rows of its video recordings, as TakeoutListClient reads them) and a
 * recording's stream to play or take out (/VIDEO-… or /VIDEOEXP-quality-disk-contentid). A
 * recording's takeout id (the content id's last 8 characters, cTTLID) is its object id's last
 * segment, zero-padded to 8 digits.
 * The stand-in holds no pictures: a stream is MPEG-TS, its programme tables, then a packet for
 * each second of the recording.
 */

static long hms_seconds(const char *t) {
    int h = 0, m = 0, s = 0;
    return t && sscanf(t, "%d:%d:%d", &h, &m, &s) == 3 ? h * 3600L + m * 60 + s : 0;
}

/* The takeout id of the item at p, as 8 characters. */
static void ttl_id(const char *p, char out[9]) {
    char *id = attr(p, "id"), *seg = id ? strrchr(id, '/') : NULL;
    snprintf(out, 9, "%08d", seg ? atoi(seg + 1) : 0);
    free(id);
}

/* A form or query value of the request, or "" (values are plain digits and letters). */
static void form_value(const char *form, const char *name, char *out, size_t n) {
    char key[64];
    snprintf(key, sizeof key, "%s=", name);
    *out = 0;
    for (const char *p = form ? strstr(form, key) : NULL; p; p = strstr(p + 1, key))
        if (p == form || p[-1] == '&' || p[-1] == '?') { sscanf(p + strlen(key), "%[^&\r\n ]", out); return; }
    (void) n;
}

struct takeout { char ttl[16]; int chrec, start, count, matches, rows; size_t len; char *out; };

static void takeout_one(const char *p, const char *end, void *arg) {
    struct takeout *t = arg;
    char id[9], *item = dupn(p, end - p), *cls = elem_text(item, "upnp:class"), *r = strstr(item, "<res");
    int video = cls && strstr(cls, "videoItem") && !strncmp(item, "<item", 5) && r;
    free(cls);
    ttl_id(item, id);
    if (!video || t->chrec || (*t->ttl && strcmp(t->ttl, id)) || t->matches++ < t->start || t->rows >= t->count) { free(item); return; }
    char *title = elem_text(item, "dc:title"), *date = elem_text(item, "dc:date"), *name = elem_text(ddd, "friendlyName");
    char *copies = elem_text(item, "copyCount"), *res = elem_text(item, "res"), *dur = attr(r, "duration"), *made = elem_text(item, "takeoutStatus");
    char *size = attr(r, "size"), safe[512] = "", row[2048];
    for (size_t i = 0, j = 0; title && title[i] && j < sizeof safe - 2; i++) {   /* a comma in a field is escaped */
        if (title[i] == ',') safe[j++] = '\\';
        safe[j++] = title[i];
    }
    int y = 0, mo = 0, d = 0, h = 0, mi = 0, s = 0;
    if (date) sscanf(date, "%d-%d-%dT%d:%d:%d", &y, &mo, &d, &h, &mi, &s);
    long len = hms_seconds(dur);
    /* its object id (0, the disk, by which the download finds its kept take-outs), media type 1 (video), the content
       id's first 32 characters, the take-out file's quality number (0), then its
       disk (0, the one HDD), its take-out file's status (1 being made, 2 made) and take-out method (1, network) */
    int n = snprintf(row, sizeof row, "0,%s,0,1,,%032d,%s,%04d%02d%02d,%02d%02d%02d,,%02ld%02ld%02ld,%s,%s,,%s,,,%s,,%s,%d,0,0,0,%s,1\r\n",
            safe, 0, id, y, mo, d, h, mi, s, len / 3600, len / 60 % 60, len % 60, date ? date : "", size ? size : "0",
            res ? res : "", copies ? copies : "-1", name ? name : "", t->matches - 1, made ? made : "0");
    t->out = realloc(t->out, t->len + n + 1);
    memcpy(t->out + t->len, row, n + 1);
    t->len += n;
    t->rows++;
    free(title); free(date); free(name); free(copies); free(res); free(dur); free(size); free(made); free(item);
}

static void takeout_list(int c, const char *form) {
    struct takeout t = { "", 0, 0, 0, 0, 0, 0, NULL };
    char v[32];
    form_value(form, "cTTLID", t.ttl, sizeof t.ttl);
    form_value(form, "cCHREC", v, sizeof v);
    t.chrec = !strcmp(v, "1");          /* channel recordings: the stand-in records none */
    form_value(form, "cSTARTINDEX", v, sizeof v);
    t.start = atoi(v);
    form_value(form, "cCOUNT", v, sizeof v);
    t.count = atoi(v);
    pthread_mutex_lock(&lock);
    each_object(takeout_one, &t);
    pthread_mutex_unlock(&lock);
    char head[256];
    size_t first = snprintf(head, sizeof head, "%d,%d\r\n", t.rows, t.matches);
    char *body = malloc(first + t.len + 1);
    memcpy(body, head, first);
    memcpy(body + first, t.out ? t.out : "", t.len + 1);
    int h = snprintf(head, sizeof head, "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nX-MEI-RESULT: OK\r\n"
            "Content-Length: %zu\r\nConnection: close\r\n\r\n", first + t.len);
    if (write(c, head, h) == h && write(c, body, first + t.len) < 0) { }
    free(body); free(t.out);
}

struct find_ttl { const char *ttl; long seconds; int found; };

static void find_ttl_one(const char *p, const char *end, void *arg) {
    struct find_ttl *f = arg;
    char id[9];
    ttl_id(p, id);
    const char *r = strstr(p, "<res"), *video = strstr(p, "videoItem");
    if (f->found || strncmp(p, "<item", 5) || strcmp(id, f->ttl) || !video || video > end) return;
    char *dur = r && r < end ? attr(r, "duration") : NULL;
    f->seconds = hms_seconds(dur);
    f->found = 1;
    free(dur);
}

static void ts_packets(unsigned char packet[3][TS_PACKET]);
static void air_packet(unsigned char packet[TS_PACKET], long s);

/* A recording's stream, to play (/VIDEO) or take out (/VIDEOEXP): [-UD]-quality-disk-contentid, the content id's last 8 characters naming it. */
static void takeout_stream(int c, const char *path) {
    const char *dash = strrchr(path, '-');
    struct find_ttl f = { dash && strlen(dash + 1) >= 8 ? dash + 1 + strlen(dash + 1) - 8 : "", 0, 0 };
    pthread_mutex_lock(&lock);
    each_object(find_ttl_one, &f);
    pthread_mutex_unlock(&lock);
    if (!f.found) { reply(c, "404 Not Found", "text/plain", NULL); return; }
    unsigned char packet[3][TS_PACKET];
    ts_packets(packet);
    char head[256];
    int h = snprintf(head, sizeof head, "HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\nContent-Length: %ld\r\nConnection: close\r\n\r\n",
            f.seconds * TS_PACKET);
    if (write(c, head, h) != h) return;
    for (long i = 0; i < f.seconds; i++) {
        if (i >= 2) air_packet(packet[2], i - 2);
        if (write(c, packet[i < 2 ? i : 2], TS_PACKET) != TS_PACKET) return;
    }
}

/* The programme's tables (PAT, then a PMT of one MPEG-2 video stream on PID 0x100), then a null packet. */
static void ts_packets(unsigned char packet[3][TS_PACKET]) {
    static const unsigned char pat[] = { 0x47, 0x40, 0x00, 0x10, 0, 0x00, 0xb0, 0x0d, 0, 1, 0xc1, 0, 0, 0, 1, 0xf0, 0x00 };
    static const unsigned char pmt[] = { 0x47, 0x50, 0x00, 0x10, 0, 0x02, 0xb0, 0x12, 0, 1, 0xc1, 0, 0, 0xe1, 0x00, 0xf0, 0x00,
            0x02, 0xe1, 0x00, 0xf0, 0x00 };
    memset(packet, 0xff, 3 * TS_PACKET);
    memcpy(packet[0], pat, sizeof pat);
    memcpy(packet[1], pmt, sizeof pmt);
    memcpy(packet[2], (unsigned char[]) { 0x47, 0x1f, 0xff, 0x10 }, 4);
    for (int t = 0; t < 2; t++) {       /* each table's CRC-32 (MPEG-2), over the section from its table id */
        size_t end = t ? sizeof pmt : sizeof pat;
        unsigned int crc = 0xffffffff;
        for (size_t i = 5; i < end; i++) {
            crc ^= (unsigned int) packet[t][i] << 24;
            for (int b = 0; b < 8; b++) crc = crc & 0x80000000 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
        }
        for (int k = 0; k < 4; k++) packet[t][end + k] = crc >> (24 - 8 * k);
    }
}

/*
 * Second s of a stream on the video PID 0x100: a PES packet timed s seconds in (its PTS, at 90 kHz) that holds one
 * placeholder picture (a 320x240 sequence header, a group and an intra picture's header, no picture data), the rest
 * of the TS packet stuffed by its adaptation field.
 */
static void air_packet(unsigned char packet[TS_PACKET], long s) {
    unsigned long long pts = s * 90000ULL;
    unsigned char pes[] = { 0, 0, 1, 0xe0, 0, 36, 0x84, 0x80, 5, 0x21 | (pts >> 29 & 0x0e), pts >> 22, pts >> 14 | 1, pts >> 7,
            pts << 1 | 1, 0, 0, 1, 0xb3, 0x14, 0x00, 0xf0, 0x13, 0xff, 0xff, 0xe0, 0x18, 0, 0, 1, 0xb8, 0x00, 0x08, 0x00, 0x40,
            0, 0, 1, 0x00, 0x00, 0x0f, 0xff, 0xf8 };
    memset(packet, 0xff, TS_PACKET);
    memcpy(packet, (unsigned char[]) { 0x47, 0x41, 0x00, 0x30 | (s & 0x0f), TS_PACKET - 5 - sizeof pes, 0 }, 6);
    memcpy(packet + TS_PACKET - sizeof pes, pes, sizeof pes);
}

/* A channel's live stream: the tables, then a timed packet each second for as long as the player reads (on air, so no length). */
static void *on_air(void *arg) {
    int c = (int) (intptr_t) arg;
    unsigned char packet[3][TS_PACKET];
    ts_packets(packet);
    const char *head = "HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n";
    if (write(c, head, strlen(head)) == (ssize_t) strlen(head))
        for (int i = 0; ; i++) {
            if (i >= 2) air_packet(packet[2], i - 2);
            if (write(c, packet[i < 2 ? i : 2], TS_PACKET) != TS_PACKET) break;
            if (i >= 2) sleep(1);
        }
    close(c);
    return NULL;
}

/*
 * A channel's tuner (/TUNER[-UD][-quality]-input-networkid-tsid-serviceid-physicalch), for a channel of the
 * recorder file: the stream goes out from its own thread (the connection is its own then: -1 is returned).
 */
static int tuner_stream(int c, const char *path) {
    char nid[16] = "", ts[16] = "", sid[16] = "", key[128];
    const char *p = path + strlen(path);
    for (int dashes = 0; p > path && dashes < 4; ) if (*--p == '-') dashes++;
    int found = sscanf(p, "-%15[^-]-%15[^-]-%15[^-]-", nid, ts, sid) == 3;
    snprintf(key, sizeof key, "<channel networkId=\"%s\" tsId=\"%s\" serviceId=\"%s\">", nid, ts, sid);
    pthread_t t;
    if (!found || !strcasestr(file_text, key) || pthread_create(&t, NULL, on_air, (void *) (intptr_t) c) != 0) {
        reply(c, "404 Not Found", "text/plain", NULL);
        return c;
    }
    pthread_detach(t);
    return -1;
}

/*
 * Local pairing (regist_pairing_info.cgi): the phone (cDEVID) is paired for the days that the
 * recorder file's pairingDays gives, counted from today. The answer is OK, the expiry (yyyyMMdd),
 * the recorder's device id and its name; a request without the phone's id or the one-time key of
 * a login is refused (X-MEI-RESULT: NG).
 */
/* An answer of the recorder's cgi: its verdict in X-MEI-RESULT, then the text. */
static void mei_reply(int c, int ok, const char *text) {
    char head[256];
    int h = snprintf(head, sizeof head, "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nX-MEI-RESULT: %s\r\n"
            "Content-Length: %zu\r\nConnection: close\r\n\r\n", ok ? "OK" : "NG", strlen(text));
    if (write(c, head, h) == h && *text && write(c, text, strlen(text)) < 0) { }
}

static void pairing_info(int c, const char *form) {
    char id[256], key[256], expiry[16], text[512] = "";
    form_value(form, "cDEVID", id, sizeof id);
    form_value(form, "cONETIMEKEY", key, sizeof key);
    char *days = elem_text(file_text, "pairingDays"), *dev = elem_text(ddd, "deviceId"), *name = elem_text(ddd, "friendlyName");
    int ok = *id && *key && days;
    if (ok) {
        time_t t = time(NULL) + atol(days) * 86400L;
        strftime(expiry, sizeof expiry, "%Y%m%d", localtime(&t));
        snprintf(text, sizeof text, "OK,%s,%s,%s", expiry, dev ? dev : "", name ? name : "");
    }
    mei_reply(c, ok, text);
    free(days); free(dev); free(name);
}

/*
 * Power off (get_nonce.cgi, then /WAN/dvdr/dvdr_ctrl.cgi): the recorder hands out a fresh nonce;
 * a power-off form (cCMD_RC_POWEROFF, cAUTH_FORM DD, a 32-digit hex cAUTH_VALUE) sent while a
 * nonce is open switches it off, so its renderer holds no media. The nonce is used up either way.
 */
static char nonce[20] = "";

static void get_nonce(int c) {
    char text[32];
    pthread_mutex_lock(&lock);
    snprintf(nonce, sizeof nonce, "%08lx%08lx", random() & 0xffffffffL, (long) time(NULL) & 0xffffffffL);
    snprintf(text, sizeof text, "%s\r\n", nonce);
    pthread_mutex_unlock(&lock);
    mei_reply(c, 1, text);
}

static void power_off(int c, const char *form) {
    char cmd[64], auth[64], value[256];
    form_value(form, "cCMD_RC_POWEROFF.x", cmd, sizeof cmd);
    form_value(form, "cAUTH_FORM", auth, sizeof auth);
    form_value(form, "cAUTH_VALUE", value, sizeof value);
    pthread_mutex_lock(&lock);
    int ok = *nonce && *cmd && !strcmp(auth, "DD") && strlen(value) == 32 && strspn(value, "0123456789ABCDEF") == 32;
    *nonce = 0;
    if (ok) {
        free(av_uri); free(av_meta);
        av_uri = av_meta = NULL;
        transport = "NO_MEDIA_PRESENT";
        position = 0;
    }
    pthread_mutex_unlock(&lock);
    mei_reply(c, ok, ok ? "" : "E1,\"Not authorised\"\r\n");
}

static void *serve_recorder(void *arg) {
    int c;
    cur = arg;      /* the recorder that this server is */
    while ((c = accept(cur->sock, NULL, NULL)) >= 0) {
        char req[8192], method[8] = "", path[1024] = "";
        size_t len = 0;
        ssize_t n;
        char *body = NULL;
        while (!body && len < sizeof req - 1 && (n = read(c, req + len, sizeof req - 1 - len)) > 0) {
            req[len += n] = 0;
            body = strstr(req, "\r\n\r\n");
        }
        if (body) {
            char *cl = strcasestr(req, "\r\nContent-Length:");
            size_t want = (body - req) + 4 + (cl && cl < body ? (size_t) atol(cl + 17) : 0);
            while (len < want && len < sizeof req - 1 && (n = read(c, req + len, sizeof req - 1 - len)) > 0) req[len += n] = 0;
            if (strcasestr(req, "\r\nTransfer-Encoding: chunked")) {   /* the app's form POSTs come chunked */
                while (!strstr(body + 2, "\r\n0\r\n\r\n") && len < sizeof req - 1 && (n = read(c, req + len, sizeof req - 1 - len)) > 0) req[len += n] = 0;
                char *from = body + 4, *to = body + 4;
                long size;
                while ((size = strtol(from, &from, 16)) > 0 && (from = strstr(from, "\r\n")) != NULL) {
                    memmove(to, from + 2, size);
                    to += size;
                    from += 2 + size + 2;
                }
                *to = 0;
            }
            sscanf(req, "%7s %1023s", method, path);
            char *q = strchr(path, '?');
            if (!strncmp(path, "/cgi-bin/ttl_takeout_list.cgi", 29)) takeout_list(c, !strcmp(method, "POST") ? body + 4 : (q ? q + 1 : ""));
            else if (!strncmp(path, "/VIDEO", 6)) takeout_stream(c, path);
            else if (!strncmp(path, "/TUNER", 6)) c = tuner_stream(c, path);
            else if (!strcmp(path, "/cgi-bin/regist_pairing_info.cgi")) pairing_info(c, body + 4);
            else if (!strcmp(path, "/cgi-bin/get_nonce.cgi")) get_nonce(c);
            else if (!strcmp(path, "/WAN/dvdr/dvdr_ctrl.cgi")) power_off(c, body + 4);
            else if (!strcmp(path, DESCRIPTION_PATH)) reply(c, "200 OK", "text/xml", ddd);
            else if (!strncmp(path, "/photo/", 7)) photo_file(c, path);
            else reply(c, "404 Not Found", "text/plain", NULL);
        }
        close(c);
    }
    return NULL;
}

/* Listens on the recorder's address from its URLBase; a port already taken leaves it unserved. */
static void start_recorder_http(void) {
    char host[64] = "", *base = elem_text(ddd, "URLBase");
    int port = 80;
    if (cur->sock >= 0 || !base || sscanf(base, "http://%63[^:/]:%d", host, &port) < 1) { free(base); return; }
    free(base);
    int s = socket(AF_INET, SOCK_STREAM, 0), on = 1;
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
    if (inet_pton(AF_INET, host, &a.sin_addr) != 1 || bind(s, (struct sockaddr *) &a, sizeof a) != 0 || listen(s, 8) != 0) { close(s); return; }
    cur->sock = s;
    pthread_t t;
    pthread_create(&t, NULL, serve_recorder, cur);
    pthread_detach(t);
}

/* ---------------------------------------------------------------- the player engine's HTTP side */

/*
 * A stand-in for the DMP engine (it neither decodes nor converts): once given a source, a download's
 * folder or a stream's URL, it serves on the DMP port the playlist name it was given: an .m3u8
 * playlist of one segment (stream.ts, a second for each TS packet), or, for a .ts name, the stream.
 */
static struct server dmp_http = { -1 };
static char dmp_source[2048] = "";     /* taken under lock: the player may ask while the source changes */
static int dmp_bound = 0;

/* Opens the source's stream (the folder's stream.ts, or a GET of the URL) and gives its length. */
static int open_source(long long *len) {
    char host[256] = "", path[1024] = "/", ps[16], line[1024], file[2100], src[2048];
    int port = 80, s = -1, status = 0;
    *len = 0;
    pthread_mutex_lock(&lock);
    snprintf(src, sizeof src, "%s", dmp_source);
    pthread_mutex_unlock(&lock);
    if (!*src) return -1;
    if (strncmp(src, "http://", 7)) {
        snprintf(file, sizeof file, "%s/stream.ts", src);
        int fd = open(file, O_RDONLY);
        struct stat st;
        if (fd >= 0 && fstat(fd, &st) == 0) *len = st.st_size;
        return fd;
    }
    if (sscanf(src, "http://%255[^:/]:%d%1023s", host, &port, path) < 2 && sscanf(src, "http://%255[^:/]%1023s", host, path) < 1) return -1;
    struct addrinfo *ai = NULL, hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM };
    snprintf(ps, sizeof ps, "%d", port);
    if (getaddrinfo(host, ps, &hints, &ai) == 0 && (s = socket(AF_INET, SOCK_STREAM, 0)) >= 0 && connect(s, ai->ai_addr, ai->ai_addrlen) == 0) {
        int n = snprintf(file, sizeof file, "GET %s HTTP/1.0\r\nHost: %s:%d\r\nConnection: close\r\n\r\n", path, host, port);
        while (write(s, file, n) == n) {        /* then the head, a byte at a time, up to the body */
            size_t k = 0;
            while (k < sizeof line - 1 && read(s, line + k, 1) == 1 && line[k] != '\n') k++;
            line[k] = 0;
            if (k <= 1) break;
            if (!status) sscanf(line, "HTTP/%*s %d", &status);
            if (!strncasecmp(line, "Content-Length:", 15)) *len = atoll(line + 15);
            n = 0;
        }
    }
    if (ai) freeaddrinfo(ai);
    if (status != 200 && s >= 0) { close(s); s = -1; }
    return s;
}

static void *serve_dmp(void *arg) {
    int c;
    while ((c = accept(dmp_http.sock, NULL, NULL)) >= 0) {
        char req[2048] = "", path[1024] = "", head[512], buf[8192];
        long long len = 0;
        size_t name = strlen(dmp_playlist);
        int m3u8 = name > 5 && !strcmp(dmp_playlist + name - 5, ".m3u8");
        if (read(c, req, sizeof req - 1) > 0 && sscanf(req, "GET /%1023s", path) == 1 && !strcmp(path, dmp_playlist) && m3u8) {
            int s = open_source(&len);
            if (s >= 0) close(s);
            long seconds = len / TS_PACKET > 0 ? len / TS_PACKET : 1;
            snprintf(buf, sizeof buf, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%ld\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    "#EXTINF:%ld.0,\nstream.ts\n#EXT-X-ENDLIST\n", seconds, seconds);
            reply(c, s >= 0 ? "200 OK" : "404 Not Found", "application/vnd.apple.mpegurl", s >= 0 ? buf : NULL);
        } else if (*path && (!strcmp(path, dmp_playlist) || (m3u8 && !strcmp(path, "stream.ts")))) {
            int s = open_source(&len);
            ssize_t n;
            int h = snprintf(head, sizeof head, "HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\n%s%.0lld%sConnection: close\r\n\r\n",
                    len > 0 ? "Content-Length: " : "", len, len > 0 ? "\r\n" : "");   /* a live source has no length */
            if (s < 0) reply(c, "404 Not Found", "text/plain", NULL);
            else if (write(c, head, h) == h)
                while ((n = read(s, buf, sizeof buf)) > 0 && write(c, buf, n) == n) { }
            if (s >= 0) close(s);
        } else {
            reply(c, "404 Not Found", "text/plain", NULL);
        }
        close(c);
    }
    return NULL;
}

/* Takes the source and serves it on the DMP port (both IPv4 and IPv6 loopback, as "localhost" may be either). */
static int dmp_serve(char *source) {
    pthread_mutex_lock(&lock);
    snprintf(dmp_source, sizeof dmp_source, "%s", source ? source : "");
    pthread_mutex_unlock(&lock);
    free(source);
    if (!*dmp_source || dmp_port <= 0) return -1;
    if (dmp_http.sock >= 0 && dmp_bound == dmp_port) return 0;
    stop_server(&dmp_http);
    int s = socket(AF_INET6, SOCK_STREAM, 0), on = 1, off = 0;
    struct sockaddr_in6 a6 = { .sin6_family = AF_INET6, .sin6_port = htons(dmp_port), .sin6_addr = IN6ADDR_ANY_INIT };
    struct sockaddr_in a4 = { .sin_family = AF_INET, .sin_port = htons(dmp_port), .sin_addr.s_addr = htonl(INADDR_ANY) };
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    setsockopt(s, IPPROTO_IPV6, IPV6_V6ONLY, &off, sizeof off);
    if (s < 0 || bind(s, (struct sockaddr *) &a6, sizeof a6) != 0) {
        if (s >= 0) close(s);
        s = socket(AF_INET, SOCK_STREAM, 0);
        setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
        if (bind(s, (struct sockaddr *) &a4, sizeof a4) != 0) { close(s); return -1; }
    }
    if (listen(s, 8) != 0) { close(s); return -1; }
    dmp_http.sock = s;
    dmp_bound = dmp_port;
    pthread_create(&dmp_http.thread, NULL, serve_dmp, NULL);
    return 0;
}

/* ---------------------------------------------------------------- NAT check */

/*
 * Result buffer (p2pchk.msg.Results): the device record, then four check samples (type 1 byte,
 * local port 2, three network records of 63 bytes). The stand-in has no check servers to probe:
 * it sends one UDP datagram to the first host's first primary port and waits briefly; without an
 * answer each check's type is ERROR_ANT_TIMEOUT (-13).
 */
#define DEVICE_INFO_SIZE 706
#define SAMPLE_SIZE (1 + 2 + 3 * 63)

static char check_info[7][130];
static volatile int check_cancelled = 0;

JNIEXPORT void JNICALL CHECK(setDeviceInfo)(JNIEnv *env, jobject o, jstring network, jstring carrier, jstring id,
        jstring model, jstring serial, jstring body, jstring ssid) {
    jstring v[7] = { network, carrier, id, model, serial, body, ssid };
    for (int i = 0; i < 7; i++) {
        char *s = cstr(env, v[i]);
        snprintf(check_info[i], sizeof check_info[i], "%s", s ? s : "");
        free(s);
    }
}

JNIEXPORT void JNICALL CHECK(cancel)(JNIEnv *env, jobject o) { check_cancelled = 1; }

static void put_str(unsigned char *b, int *at, const char *s, int width) {
    size_t n = strlen(s);
    memcpy(b + *at, s, n < (size_t) width ? n : (size_t) width);  /* the buffer is zeroed, so shorter text ends in NUL */
    *at += width;
}

JNIEXPORT jobject JNICALL CHECK(execute)(JNIEnv *env, jobject o, jstring host1, jstring host2, jintArray primary,
        jintArray test, jintArray secondary, jint lte, jbyteArray deviceId) {
    check_cancelled = 0;
    int size = DEVICE_INFO_SIZE + 4 * SAMPLE_SIZE, at = 0, local_port = 0, answered = 0;
    unsigned char *b = calloc(1, size);
    char date[19], ip[16] = "";
    time_t t = time(NULL);
    strftime(date, sizeof date, "%Y%m%d%H%M%S", gmtime(&t));

    char *h = cstr(env, host1);
    jint port = 0;
    if (primary && (*env)->GetArrayLength(env, primary) > 0) (*env)->GetIntArrayRegion(env, primary, 0, 1, &port);
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) }, me;
    socklen_t ml = sizeof me;
    if (h && inet_pton(AF_INET, h, &a.sin_addr) == 1 && connect(s, (struct sockaddr *) &a, sizeof a) == 0) {
        struct timeval tv = { 1, 0 };
        setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        char probe[4] = "CHK", reply[64];
        if (send(s, probe, sizeof probe, 0) == sizeof probe && !check_cancelled)
            answered = recv(s, reply, sizeof reply, 0) > 0;
        if (getsockname(s, (struct sockaddr *) &me, &ml) == 0) {
            inet_ntop(AF_INET, &me.sin_addr, ip, sizeof ip);
            local_port = ntohs(me.sin_port);
        }
    }
    close(s);
    free(h);
    signed char type = answered ? 1 : -13;

    put_str(b, &at, date, 18);
    put_str(b, &at, check_info[0], 8);
    put_str(b, &at, check_info[1], 128);
    put_str(b, &at, check_info[2], 32);
    put_str(b, &at, check_info[3], 32);
    put_str(b, &at, ip, 16);
    put_str(b, &at, "", 2);                     /* country: unknown without the servers */
    put_str(b, &at, "", 256);                   /* fqdn */
    for (int i = 0; i < 5; i++) b[at++] = (unsigned char) type;
    put_str(b, &at, check_info[4], 128);
    put_str(b, &at, check_info[5], 16);
    put_str(b, &at, check_info[6], 65);
    for (int i = 0; i < 4; i++) {
        b[at] = (unsigned char) type;
        b[at + 1] = local_port >> 8;
        b[at + 2] = local_port & 0xff;
        at += SAMPLE_SIZE;
    }

    jclass cls = (*env)->FindClass(env, "com/zennolor/ap/hebd/ford/p2pchk/msg/P2PCheckResult");
    jobject r = (*env)->AllocObject(env, cls);
    jbyteArray bin = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, bin, 0, size, (jbyte *) b);
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "binary", "[B"), bin);
    set_int(env, r, "routerNum", 0);
    free(b);
    return r;
}
