/* Stand-in for the native library behind the natives of com.syvoria.unica.Connect.
 * A worker (intMain) talks to the panel stand-in (stubs/java/com/syvoria/panelsim) through Connect's
 * jConnect/jInternalSend/jInternalRecv/jGetError/jDisconnect, in lines of Latin-1 text:
 * fields split by TAB, with \\ \t \n \r escaped. App -> panel: "request<TAB>ReqOrder<TAB>ReqValue"
 * ("reqConn<TAB>user<TAB>password", "reqDisconn"). Panel -> app: "callback<TAB>arg..." for the
 * callbacks in the table below, or "@file<TAB>text" (appended to the FilePathImage of the last image
 * request). Gm8Crypt/Gm8Decrypt keep user and password as a hex token, XORed with a stream seeded by Mac. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(n) JNIEXPORT void JNICALL Java_com_syvoria_unica_Connect_##n(JNIEnv *e, jobject self)
#define J (*e)

static const char *CALLBACKS[] = { /* argument kinds, then the callbacks the panel may name */
  "", " errOutOfRange errIllegalOperation errAccessDenied errGeneric errAssignedEvent resUsrPw resetParams"
      " setStoricoImmaginiEnd ",
  "I", " resConnected setEndData comandoRiuscito errComandoFallito resEventSubmit testSirenEnable testManEnable"
      " testSensorEnable usrCodTastEnable usrPwEnable setLocUsrRadiocomStatus setLocUsrOnDemandStatus"
      " setLocUsrTagStatus testManStatus testSensorWalkStatus setAreaListaMemAllarmiEnd setListaInfoEnd"
      " setListaAnomalieEnd setListaInfoForceEnd setMemAllarmi setZoneEscluse setDispDisabilitati setManutenzione"
      " setRichAssistenza setMessaggi setPresenzaRete setLivelloBatteria setStatoGsm setConnessione"
      " setImagePercentage setImmagineDatiReady setStoricoLineaEnd ",
  "II", " setUserPosition setUserTagStatus setUserStatus setUserRadiocomStatus setUsrCodTastView setUsrAccRemView"
      " setAreaStato setAreaAccessibile setAreaZoneAllarmate setAreaMemAllarmi setInStato setInAbilitato setInAttivo"
      " setInAccessibile setOutStato setOutAbilitato setRfStato setRfAbilitato setRfAttivo setRfAccessibile"
      " setRfPresTelecam setImgSize setForzaIns setStoricoImmagini ",
  "IS", " setUserNameById setAreaListaMemAllarmi setAreaNome setInNome setInAreeAssegnate setOutNome setRfNome"
      " setRfAreeAssegnate setMotoriNome setFumogenoNome setEvProgNome setStoricoLinea ",
  "S", " resUsrNome setListaInfo setListaAnomalie setListaInfoForce setGiorniRimanenti setCreditoResiduo ",
  NULL };

typedef struct { char *p; int n, cap; } Buf;
typedef struct Job { struct Job *next; int kind; Buf line; char *path; } Job; /* kind: 0 request, 1 connect, 2 disconnect */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER, ended = PTHREAD_COND_INITIALIZER;
static int running; /* one worker per process: a new intMain ends the one before */
static Job *head, *tail;
static int stopping;
/* worker-only state */
static int conn; /* 0 closed, 1 logging in, 2 connected */
static time_t loginAt;
static FILE *img;

static void put(Buf *b, const char *s, int n) {
  if (b->n + n + 2 > b->cap) { b->cap = (b->n + n + 2) * 2; b->p = realloc(b->p, b->cap); }
  memcpy(b->p + b->n, s, n); b->n += n; b->p[b->n] = 0;
}

static void putEsc(Buf *b, const char *s, int n) {
  for (int i = 0; i < n; i++) {
    char c = s[i], *q = c == '\\' ? "\\\\" : c == '\t' ? "\\t" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : NULL;
    if (q) put(b, q, 2); else put(b, &c, 1);
  }
}

static int unEsc(char *s) {
  int n = 0;
  for (char *p = s; *p; p++) {
    if (*p == '\\' && p[1]) { p++; s[n++] = *p == 't' ? '\t' : *p == 'n' ? '\n' : *p == 'r' ? '\r' : *p; }
    else s[n++] = *p;
  }
  s[n] = 0;
  return n;
}

static int check(JNIEnv *e) {
  if (!J->ExceptionCheck(e)) return 0;
  J->ExceptionDescribe(e); J->ExceptionClear(e);
  return 1;
}

static jmethodID method(JNIEnv *e, jobject o, const char *name, const char *sig) {
  jclass c = J->GetObjectClass(e, o);
  jmethodID m = J->GetMethodID(e, c, name, sig);
  J->DeleteLocalRef(e, c);
  return check(e) ? NULL : m;
}

static void call(JNIEnv *e, jobject o, const char *name, const char *sig, jvalue *a) {
  jmethodID m = method(e, o, name, sig);
  if (m) { J->CallVoidMethodA(e, o, m, a); check(e); }
}

static void callInt(JNIEnv *e, jobject o, const char *name, int v) {
  jvalue a = { .i = v };
  call(e, o, name, "(I)V", &a);
}

static jint getInt(JNIEnv *e, jobject o, const char *name) {
  jmethodID m = method(e, o, name, "()I");
  jint r = m ? J->CallIntMethod(e, o, m) : -1;
  return check(e) ? -1 : r;
}

/* bytes of a direct ByteBuffer, "" when null */
static int bytes(JNIEnv *e, jobject bb, const char **p) {
  *p = bb ? J->GetDirectBufferAddress(e, bb) : NULL;
  if (!*p) { *p = ""; return 0; }
  return (int) J->GetDirectBufferCapacity(e, bb);
}

static jobject field(JNIEnv *e, jobject o, const char *name, const char *sig) {
  jclass c = J->GetObjectClass(e, o);
  jfieldID f = J->GetFieldID(e, c, name, sig);
  jobject r = f ? J->GetObjectField(e, o, f) : NULL;
  J->DeleteLocalRef(e, c);
  check(e);
  return r;
}

static jint intField(JNIEnv *e, jobject o, const char *name) {
  jclass c = J->GetObjectClass(e, o);
  jfieldID f = J->GetFieldID(e, c, name, "I");
  jint r = f ? J->GetIntField(e, o, f) : 0;
  J->DeleteLocalRef(e, c);
  check(e);
  return r;
}

/* Latin-1 bytes of a String field of Connect, through Connect.jstrToC */
static jobject strBytes(JNIEnv *e, jobject o, const char *name) {
  jobject s = field(e, o, name, "Ljava/lang/String;");
  jmethodID m = s ? method(e, o, "jstrToC", "(Ljava/lang/String;)Ljava/nio/ByteBuffer;") : NULL;
  jobject bb = m ? J->CallObjectMethod(e, o, m, s) : NULL;
  check(e);
  return bb;
}

static jstring jstr(JNIEnv *e, jobject o, const char *s, int n) {
  jobject bb = J->NewDirectByteBuffer(e, (void *) s, n);
  jmethodID m = method(e, o, "iso8859_1toUTF8", "(Ljava/nio/ByteBuffer;)Ljava/lang/String;");
  jstring r = m ? J->CallObjectMethod(e, o, m, bb) : NULL;
  check(e);
  return r;
}

static void enqueue(int kind, Buf line, char *path) {
  Job *j = calloc(1, sizeof(Job));
  j->kind = kind; j->line = line; j->path = path;
  pthread_mutex_lock(&mu);
  if (tail) tail->next = j; else head = j;
  tail = j;
  pthread_cond_signal(&cv);
  pthread_mutex_unlock(&mu);
}

/* UI thread: read the request fields and queue the line for the worker */
static void request(JNIEnv *e, jobject o, const char *name, int image) {
  Buf b = {0};
  const char *p;
  put(&b, name, strlen(name));
  for (int i = 0; i < 2; i++) {
    jobject bb = strBytes(e, o, i ? "ReqValue" : "ReqOrder");
    int n = bytes(e, bb, &p);
    put(&b, "\t", 1); putEsc(&b, p, n);
  }
  char *path = NULL;
  jstring s = image ? field(e, o, "FilePathImage", "Ljava/lang/String;") : NULL;
  if (s) { const char *c = J->GetStringUTFChars(e, s, NULL); path = strdup(c); J->ReleaseStringUTFChars(e, s, c); }
  enqueue(0, b, path);
}

static void sendLine(JNIEnv *e, jobject o, Buf *b) {
  put(b, "\n", 1);
  jvalue a = { .l = J->NewDirectByteBuffer(e, b->p, b->n) };
  call(e, o, "jInternalSend", "(Ljava/nio/ByteBuffer;)V", &a);
  J->DeleteLocalRef(e, a.l);
}

static void closeConn(JNIEnv *e, jobject o) {
  call(e, o, "jDisconnect", "()V", NULL);
  conn = 0;
  if (img) { fclose(img); img = NULL; }
}

/* one line from the panel: "callback<TAB>args" */
static void dispatch(JNIEnv *e, jobject o, char *line) {
  char *f[8]; int len[8], n = 0;
  for (char *p = line; n < 8; ) {
    char *t = strchr(p, '\t');
    if (t) *t = 0;
    f[n] = p; len[n] = unEsc(p); n++;
    if (!t) break;
    p = t + 1;
  }
  if (!strcmp(f[0], "@file")) { if (img && n > 1) fwrite(f[1], 1, len[1], img); return; }
  char key[80];
  snprintf(key, sizeof key, " %s ", f[0]);
  const char *kind = NULL;
  for (int i = 0; CALLBACKS[i] && !kind; i += 2) if (strstr(CALLBACKS[i + 1], key)) kind = CALLBACKS[i];
  if (!kind || n <= (int) strlen(kind)) return;
  char sig[64] = "(";
  jvalue a[4];
  J->PushLocalFrame(e, 16);
  for (int i = 0; kind[i]; i++) {
    strcat(sig, kind[i] == 'I' ? "I" : "Ljava/lang/String;");
    if (kind[i] == 'I') a[i].i = atoi(f[i + 1]); else a[i].l = jstr(e, o, f[i + 1], len[i + 1]);
  }
  strcat(sig, ")V");
  if (!strcmp(f[0], "setImmagineDatiReady") && img) { fclose(img); img = NULL; }
  call(e, o, f[0], sig, a);
  J->PopLocalFrame(e, NULL);
  if (!strcmp(f[0], "resConnected") && conn == 1) { if (a[0].i) closeConn(e, o); else conn = 2; }
}

static int pollPanel(JNIEnv *e, jobject o, Buf *in) { /* returns 1 when bytes came */
  jmethodID m = method(e, o, "jInternalRecv", "(I)Ljava/nio/ByteBuffer;");
  jobject bb;
  const char *p;
  int got = 0;
  while (m && (bb = J->CallObjectMethod(e, o, m, 4096), !check(e)) && bb) {
    int n = bytes(e, bb, &p);
    put(in, p, n);
    J->DeleteLocalRef(e, bb);
    got = 1;
  }
  char *nl;
  while (conn && (nl = memchr(in->p, '\n', in->n)) != NULL) {
    *nl = 0;
    if (nl > in->p && nl[-1] == '\r') nl[-1] = 0;
    dispatch(e, o, in->p);
    in->n -= nl + 1 - in->p;
    memmove(in->p, nl + 1, in->n + 1);
  }
  if (conn && getInt(e, o, "jGetError") != 0) { /* stream lost */
    int was = conn;
    closeConn(e, o);
    callInt(e, o, was == 1 ? "resConnected" : "resDisconnected", was == 1 ? 2 : 7);
  } else if (conn == 1 && time(NULL) - loginAt > 15) {
    closeConn(e, o);
    callInt(e, o, "resConnected", 7);
  }
  return got;
}

static void run(JNIEnv *e, jobject o, Job *j, Buf *in) {
  if (j->kind == 1) {
    if (conn) closeConn(e, o);
    int r = getInt(e, o, "jConnect");
    if (r != 0) { callInt(e, o, "resConnected", r == 113 ? 10 : r == 161 ? 2 : r == 162 ? 8 : 1); return; }
    in->n = 0;
    conn = 1; loginAt = time(NULL);
    sendLine(e, o, &j->line);
  } else if (j->kind == 2) {
    if (conn) sendLine(e, o, &j->line);
    closeConn(e, o);
    callInt(e, o, "resDisconnected", 0);
  } else if (conn == 2) {
    if (j->path) { if (img) fclose(img); img = fopen(j->path, "w"); }
    sendLine(e, o, &j->line);
  }
}

FN(intMain) {
  jobject o = J->NewGlobalRef(e, self);
  Buf in = {0};
  put(&in, "", 0);
  pthread_mutex_lock(&mu);
  while (running) { stopping = 1; pthread_cond_signal(&cv); pthread_cond_wait(&ended, &mu); }
  running = 1;
  stopping = 0;
  pthread_mutex_unlock(&mu);
  callInt(e, o, "initLinAppOk", 0);
  for (int stop = 0, got = 0; !stop; ) { /* the app's input queue holds 20000 bytes: drain it often */
    pthread_mutex_lock(&mu);
    if (!head && !stopping && !got) {
      struct timespec t;
      clock_gettime(CLOCK_REALTIME, &t);
      t.tv_nsec += conn ? 2000000 : 20000000;
      if (t.tv_nsec >= 1000000000) { t.tv_sec++; t.tv_nsec -= 1000000000; }
      pthread_cond_timedwait(&cv, &mu, &t);
    }
    Job *j = head;
    head = tail = NULL;
    stop = stopping;
    pthread_mutex_unlock(&mu);
    while (j) {
      Job *next = j->next;
      if (!stop) run(e, o, j, &in);
      free(j->line.p); free(j->path); free(j);
      j = next;
    }
    got = conn && pollPanel(e, o, &in);
  }
  if (conn) closeConn(e, o);
  free(in.p);
  callInt(e, o, "endedThreadOk", 0);
  J->DeleteGlobalRef(e, o);
  pthread_mutex_lock(&mu);
  running = 0;
  pthread_cond_broadcast(&ended);
  pthread_mutex_unlock(&mu);
}

FN(stopThread) {
  pthread_mutex_lock(&mu);
  stopping = 1;
  pthread_cond_signal(&cv);
  pthread_mutex_unlock(&mu);
}

FN(reqConn) {
  Buf b = {0};
  const char *p;
  put(&b, "reqConn", 7);
  for (int i = 0; i < 2; i++) {
    int n = bytes(e, field(e, self, i ? "PasswdBB" : "UserBB", "Ljava/nio/ByteBuffer;"), &p);
    put(&b, "\t", 1); putEsc(&b, p, n);
  }
  enqueue(1, b, NULL);
}

FN(reqDisconn) {
  Buf b = {0};
  put(&b, "reqDisconn", 10);
  enqueue(2, b, NULL);
}

#define REQ(n) FN(n) { request(e, self, #n, 0); }
#define IMG(n) FN(n) { request(e, self, #n, 1); }
REQ(setLocUsrOnDemandSet) REQ(setLocUsrRadiocomSet) REQ(setLocUsrTagSet) REQ(setLocUsrTastDelete)
REQ(setLocUsrTastDefault) REQ(changeSmoke) REQ(changeMotore) REQ(setTagCancel) REQ(setUsrRemAccDelete)
REQ(setUsrRemAccDefault) REQ(setUsrTagCanc) REQ(setUsrTastDelete) REQ(setUsrTastDefault) REQ(usrAbilSet)
REQ(setUserNameInDevice) REQ(setUserPwInDevice) REQ(historyRequestNext) REQ(historyRequest) REQ(setTestManut)
REQ(setTestSiren) REQ(setTestSensorWalk) REQ(reqAnnulla) REQ(enableInput) REQ(enableInputRf) REQ(changeOutput)
REQ(changeEvProg) REQ(setUsrTag) REQ(setUsrRadiocomSet) REQ(armArea) REQ(cancMemArea)
IMG(requestImmImage2) IMG(historyRequestImage) IMG(historyRequestImageIndex)

/* XOR stream seeded by the device key, so a token read back under another Mac yields another Mac */
static void xorStream(const char *mac, int ml, unsigned char *s, int n) {
  unsigned long long x = 1469598103934665603ULL;
  for (int i = 0; i < ml; i++) x = (x ^ (unsigned char) mac[i]) * 1099511628211ULL;
  for (int i = 0; i < n; i++) { x ^= x << 13; x ^= x >> 7; x ^= x << 17; s[i] ^= (unsigned char) (x >> 56); }
}

/* token = hex of xorStream([len(Mac)] Mac user password) */
FN(Gm8Crypt) {
  const char *mac, *u, *pw;
  jobject macBB = strBytes(e, self, "Mac");
  int ml = bytes(e, macBB, &mac) & 0xFF, pin = intField(e, self, "TokMode") != 0;
  int ul = bytes(e, field(e, self, pin ? "PinBB" : "UserBB", "Ljava/nio/ByteBuffer;"), &u);
  int pl = pin ? 0 : bytes(e, field(e, self, "PasswdBB", "Ljava/nio/ByteBuffer;"), &pw);
  Buf b = {0};
  unsigned char c = (unsigned char) ml;
  put(&b, (char *) &c, 1); put(&b, mac, ml); put(&b, u, ul); if (pl) put(&b, pw, pl);
  xorStream(mac, ml, (unsigned char *) b.p, b.n);
  char *hex = malloc(b.n * 2 + 1);
  for (int i = 0; i < b.n; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) b.p[i]);
  hex[b.n * 2] = 0;
  jvalue a[2] = { { .i = intField(e, self, "DeviceIndex") }, { .l = J->NewStringUTF(e, hex) } };
  call(e, self, "saveTokenString", "(ILjava/lang/String;)V", a);
  free(hex); free(b.p);
}

/* Tok -> showUsPw(DeviceIndex, or -1 for the PIN, user (Luser bytes), password, Mac the token was made under);
 * runs on the caller's thread, which must have a Looper (showUsPw shows a Toast on a mismatch) */
FN(Gm8Decrypt) {
  const char *mac, *tok;
  int ml = bytes(e, strBytes(e, self, "Mac"), &mac), tl = bytes(e, strBytes(e, self, "Tok"), &tok) / 2;
  unsigned char *s = calloc(tl + 1, 1);
  for (int i = 0; i < tl; i++) sscanf(tok + 2 * i, "%2hhx", &s[i]);
  xorStream(mac, ml, s, tl);
  int bl = ml, off = 0, ul = intField(e, self, "Luser");
  const char *bm = mac;
  if (tl) { bl = s[0] + 1 > tl ? 0 : s[0]; bm = (char *) s + 1; off = 1 + bl; }
  int rest = tl - off;
  if (ul < 0 || ul > rest) ul = rest;
  jvalue a[4] = { { .i = intField(e, self, "TokMode") ? -1 : intField(e, self, "DeviceIndex") } };
  a[1].l = jstr(e, self, (char *) s + off, ul);
  a[2].l = jstr(e, self, (char *) s + off + ul, rest - ul);
  a[3].l = jstr(e, self, bm, bl);
  call(e, self, "showUsPw", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", a);
  free(s);
}
