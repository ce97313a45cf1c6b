/*
 * Stand-in for the recorder's native DLNA, UPnP, DTCP, P2P, httpd and NAT-check libraries (a
 * device and its vendor stacks, which can't be had). One library, installed by the build under
 * each name that System.loadLibrary asks for. It knows one recorder: the one that the description
 * file describes (RECORDER_DESCRIPTION in the environment, else stubs/native/recorder.xml). That
 * file holds the recorder's UPnP device description (<root>) and its recordings (<DIDL-Lite>).
 * Search (local, or over a P2P connection) finds that recorder, browse lists those recordings, the
 * renderer calls keep a plain transport state, the httpd serves files from its root folder and its
 * proxy relays requests (answering the recorder's own description itself).
 * Everything else answers plainly: there is no DTCP, P2P relay or streaming engine here.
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

static char *file_text = NULL;   /* the description file as read */
static char *ddd = NULL;         /* the <root> device description */
static char *didl = NULL;        /* the recordings */
static char *udn = NULL;         /* bare uuid */
static int ip_le = 0;            /* the recorder's IPv4 address, first octet lowest */
static int upnp_ready = 0;

struct info { char *key, *value; struct info *next; };
static struct info *general_info = NULL;
struct resume { char *id, *point; struct resume *next; };
static struct resume *resume_points = NULL;

static int load_recorder(void) {
    if (file_text) return 0;
    const char *path = getenv("RECORDER_DESCRIPTION");
    FILE *f = fopen(path ? path : RECORDER_FILE, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *t = malloc(n + 1);
    t[fread(t, 1, n, f)] = 0;
    fclose(f);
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
    return 0;
}

/* True when id names the recorder, with or without the "uuid:" prefix. */
static int is_recorder(const char *id) {
    if (!id || load_recorder() != 0) return 0;
    if (!strncmp(id, "uuid:", 5)) id += 5;
    return strcmp(id, udn) == 0;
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

static jobjectArray search_results(JNIEnv *env, int found) {
    jclass cls = (*env)->FindClass(env, "com/zennolor/ap/hebd/ford/dlna/upnp/SearchDeviceResult");
    jobjectArray a = (*env)->NewObjectArray(env, found ? 1 : 0, cls, NULL);
    if (found) (*env)->SetObjectArrayElement(env, a, 0, search_result(env));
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
    return search_results(env, upnp_ready);
}

JNIEXPORT jobject JNICALL DLNA(native_1searchDeviceWithUuid)(JNIEnv *env, jclass c, jstring uuid, jint timeout, jint respond) {
    char *id = cstr(env, uuid);
    int found = upnp_ready && is_recorder(id);
    free(id);
    return found ? search_result(env) : NULL;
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
    int found = is_recorder(id);
    free(id);
    return found ? jstr(env, ddd) : NULL;
}

JNIEXPORT jint JNICALL DLNA(VRGETVENDORIPADDR)(JNIEnv *env, jclass c, jstring uuid) {
    char *id = cstr(env, uuid);
    int found = is_recorder(id);
    free(id);
    return found ? ip_le : 0;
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
            size_t bl = base ? strlen(base) : 0;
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

/* Object edits (photo albums) need the recorder's media store, which the stand-in does not have. */
JNIEXPORT jint JNICALL DLNA(VREDITOBJECT)(JNIEnv *env, jclass c, jstring url, jstring device, jstring action, jstring param, jobject response) {
    set_int(env, response, "resultCode", 720);
    set_str(env, response, "errorDescription", "Cannot process the request");
    return -1;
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

JNIEXPORT jint JNICALL DLNA(VRDMCSETCONNECTSERVER)(JNIEnv *env, jclass c, jstring uuid) {
    char *id = cstr(env, uuid);
    int found = is_recorder(id);
    free(id);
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
    set_transport(env, c, "STOPPED");
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMCPLAY)(JNIEnv *env, jclass c, jint ui, jint mode, jstring speed) {
    if (!av_uri) return -701;  /* transition not available: no media */
    set_transport(env, c, "PLAYING");
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMCPAUSE)(JNIEnv *env, jclass c, jint ui, jint mode) {
    if (strcmp(transport, "PLAYING")) return -701;
    set_transport(env, c, "PAUSED_PLAYBACK");
    return 0;
}

JNIEXPORT jint JNICALL DLNA(VRDMCSTOP)(JNIEnv *env, jclass c, jint ui, jint mode) {
    if (!av_uri) return -701;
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
JNIEXPORT jint JNICALL DLNA(native_1DTCP_1setRaDevice)(JNIEnv *env, jclass c, jint t) { return dtcp_ready ? 0 : -1; }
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

/* Downloads through the relay: the stand-in has none, so a download does not start. */
JNIEXPORT jint JNICALL DLNA(native_1download_1content)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d, jint port,
        jint mode, jstring key, jint psk, jstring t, jstring h, jstring u) { return -1; }
JNIEXPORT jint JNICALL DLNA(native_1get_1download_1progress)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL DLNA(native_1cancel_1download_1content)(JNIEnv *env, jclass c) { return 0; }

/* ---------------------------------------------------------------- DMP and P2P players: no streaming engine */

static int dmp_port = 0, dmp_prepared = 0, p2p_player = 0;

JNIEXPORT jint JNICALL DLNA(VRDMPINIT)(JNIEnv *env, jclass c, jint t) { return load_recorder(); }
JNIEXPORT jint JNICALL DLNA(VRDMPEND)(JNIEnv *env, jclass c) { dmp_prepared = 0; return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPSTOPTHREADS)(JNIEnv *env, jclass c) { dmp_prepared = 0; return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPSTOP)(JNIEnv *env, jclass c) { dmp_prepared = 0; return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPSEEK)(JNIEnv *env, jclass c, jlong t, jchar f) { return dmp_prepared ? 0 : -1; }
JNIEXPORT jint JNICALL DLNA(VRDMPSETPORT)(JNIEnv *env, jclass c, jint port) { dmp_port = port; return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPSETPLAYCONTENT)(JNIEnv *env, jclass c, jstring s, jstring f) { return -1; }
JNIEXPORT jint JNICALL DLNA(VRDMPSETPLAYLISTFILENAME)(JNIEnv *env, jclass c, jstring s) { return 0; }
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

/* Uploads (create object) go to the recorder's upload service, which the stand-in does not have. */
JNIEXPORT jint JNICALL DLNA(VRDMPRMXCREATEOBJECT)(JNIEnv *env, jclass c, jstring u, jstring x, jstring l, jstring ci, jint b,
        jstring t, jstring f, jobjectArray p, jobjectArray pl, jobject response) {
    set_int(env, response, "mErrorCode", 720);
    set_str(env, response, "mErrorDescription", "Cannot process the request");
    return -1;
}
JNIEXPORT jint JNICALL DLNA(VRDMPRMXCREATEELEMENT)(JNIEnv *env, jclass c, jstring id, jstring xml, jobject response) {
    set_str(env, response, "mElement", NULL);
    return -1;
}
JNIEXPORT jint JNICALL DLNA(VRDMPRMXCANCELHTTPREQUEST)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPRMXUPLOADINIT)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL DLNA(VRDMPRMXEXECUTEHTTPREQUEST)(JNIEnv *env, jclass c, jstring u, jobject req, jobject res,
        jobjectArray k, jobjectArray v, jint t) {
    set_int(env, res, "mStatusCode", 503);
    return -1;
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

struct server { int sock; char *root; pthread_t thread; };
static struct server httpd = { -1 }, proxy = { -1 };

static void reply(int c, const char *status, const char *type, const char *body) {
    char head[256];
    size_t n = body ? strlen(body) : 0;
    int h = snprintf(head, sizeof head, "HTTP/1.0 %s\r\nContent-Type: %s\r\nContent-Length: %zu\r\nConnection: close\r\n\r\n", status, type, n);
    if (write(c, head, h) == h && n && write(c, body, n) < 0) { }
}

/*
 * A proxy request names its target as /host:port/path. The recorder's own address answers with
 * its description; any other target is fetched and relayed as it comes.
 */
static void proxy_request(int c, const char *path) {
    char target[256] = "", rest[1024] = "/", own[256] = "", host[256];
    int port = 80;
    if (sscanf(path, "/%255[^/]%1023s", target, rest) < 1) { reply(c, "404 Not Found", "text/plain", NULL); return; }
    char *base = load_recorder() == 0 ? elem_text(ddd, "URLBase") : NULL;
    if (base) sscanf(base, "http://%255[^/]", own);
    free(base);
    if (*own && !strcmp(target, own)) {
        if (!strcmp(rest, DESCRIPTION_PATH)) reply(c, "200 OK", "text/xml", ddd);
        else reply(c, "404 Not Found", "text/plain", NULL);
        return;
    }
    if (sscanf(target, "%255[^:]:%d", host, &port) < 1) { reply(c, "400 Bad Request", "text/plain", NULL); return; }
    struct addrinfo *ai = NULL, hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM };
    char ps[16], req[1536], buf[8192];
    snprintf(ps, sizeof ps, "%d", port);
    int s = -1;
    if (getaddrinfo(host, ps, &hints, &ai) == 0 && (s = socket(AF_INET, SOCK_STREAM, 0)) >= 0
            && connect(s, ai->ai_addr, ai->ai_addrlen) == 0) {
        int n = snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", rest, target);
        ssize_t r;
        if (write(s, req, n) == n)
            while ((r = read(s, buf, sizeof buf)) > 0 && write(c, buf, r) == r) { }
    } else {
        reply(c, "502 Bad Gateway", "text/plain", NULL);
    }
    if (s >= 0) close(s);
    if (ai) freeaddrinfo(ai);
}

static void *serve(void *arg) {
    struct server *sv = arg;
    int c;
    while ((c = accept(sv->sock, NULL, NULL)) >= 0) {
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
