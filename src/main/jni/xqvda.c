/*
 * xqvda.c - the Xiangqi (Chinese chess) move engine behind com.branora.jnivda.XiangqiAI.
 *
 * Board: a 16-wide grid, files at columns 3..11, ranks at rows 3..12, square = col + row * 16.
 * Row 3 is the FEN's first rank (black's back rank), row 12 red's back rank. A move is
 * from + to * 256. Player 0 is red (uppercase, moves towards row 3), player 1 black.
 *
 * Provides legal move checking, check/mate detection, FEN input/output, undo, repetition
 * status (perpetual check) and an iterative-deepening alpha-beta search with a quiescence
 * search over captures and a material + piece-square evaluation.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { KING = 1, ADVISOR, BISHOP, KNIGHT, ROOK, CANNON, PAWN, BLACK = 8 };

#define GAMEHIST 1024                      /* recorded game moves kept (oldest dropped beyond) */
#define MAXPLY 96                          /* deepest search ply */
#define HISTN (GAMEHIST + MAXPLY + 8)
#define MAXMOVES 256
#define MAXDEPTH 64
#define MATE 30000
#define INF 32000
#define COLOR(pc) ((pc) >> 3)
#define FIRST_SQ (3 + 3 * 16)
#define LAST_SQ (11 + 12 * 16)

typedef struct {
    uint64_t key;                          /* position key before the move */
    int move;
    signed char cap, chk, side;            /* captured piece, gave check, side that moved */
} Hist;

typedef struct {
    unsigned char sq[256];
    int side, kpos[2], eval, nh, base;     /* eval: red's view; base: moves dropped from hist */
    uint64_t key;
    Hist hist[HISTN];
} Pos;

typedef struct {
    Pos pos;
    volatile int stop;
} Engine;

typedef struct {
    Pos p;                                 /* private copy of the position */
    volatile int *stop;
    int stopped;
    long nodes;
    double deadline;                       /* monotonic seconds, < 0 for none */
    int hh[16][256];                       /* history heuristic: piece x target */
} Search;

static const int kDir[4] = { -16, 16, -1, 1 };
static const int aDir[4] = { -17, -15, 15, 17 };
static const int bDir[4] = { -34, -30, 30, 34 };
static const int nDir[8] = { -33, -31, 31, 33, -18, 14, -14, 18 };
static const int nLeg[8] = { -16, -16, 16, 16, -1, -1, 1, 1 };
static const int pval[8] = { 0, 5000, 200, 200, 400, 900, 450, 100 };
static const char *START_FEN = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w";

static unsigned char inBoard[256], palace[256];   /* palace: 1 red, 2 black */
static int pst[16][256];                          /* signed, from red's point of view */
static uint64_t zob[16][256], zobSide;
static pthread_once_t tablesOnce = PTHREAD_ONCE_INIT;

/* ---------------------------------------------------------------- tables */

/* Value of a red piece of type t on square sq (black uses the mirrored square). */
static int pst_value(int t, int sq)
{
    int r = sq >> 4, c = (sq & 15) - 3, adv = 12 - r, cen = 4 - abs(c - 4);
    switch (t) {
    case KING:    return -8 * adv;
    case ADVISOR: return 200 + (sq == 7 + 11 * 16 ? 5 : 0);
    case BISHOP:  return 200 + (sq == 7 + 10 * 16 ? 5 : 0);
    case KNIGHT:  return 400 + cen * 8 + (adv < 6 ? adv : 6) * 6 - (c == 0 || c == 8 ? 15 : 0);
    case ROOK:    return 900 + (adv >= 4 ? 15 : 0) + (c == 3 || c == 5 ? 8 : 0);
    case CANNON:  return 450 + cen * 3 + (c == 4 ? 15 : 0);
    case PAWN:
        if (r >= 8) return 100 + (r == 8 ? 10 : 0);
        return 180 + cen * 8 + (r >= 4 && r <= 6 ? 20 : 0) - (r == 3 ? 40 : 0);
    }
    return 0;
}

static uint64_t splitmix(uint64_t *s)
{
    uint64_t z = (*s += 0x9E3779B97F4A7C15ULL);
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

static void init_tables(void)
{
    uint64_t seed = 20240601;
    int sq, t;
    for (sq = 0; sq < 256; sq++) {
        int r = sq >> 4, c = sq & 15;
        inBoard[sq] = r >= 3 && r <= 12 && c >= 3 && c <= 11;
        palace[sq] = c >= 6 && c <= 8 ? (r >= 10 && r <= 12 ? 1 : r >= 3 && r <= 5 ? 2 : 0) : 0;
    }
    for (t = KING; t <= PAWN; t++)
        for (sq = 0; sq < 256; sq++)
            if (inBoard[sq]) {
                int v = pst_value(t, sq);
                pst[t][sq] = v;
                pst[t | BLACK][(15 - (sq >> 4)) * 16 + (sq & 15)] = -v;
            }
    for (t = 0; t < 16; t++)
        for (sq = 0; sq < 256; sq++) zob[t][sq] = splitmix(&seed);
    zobSide = splitmix(&seed);
}

/* ---------------------------------------------------------------- position */

static void put(Pos *p, int s, int pc)
{
    p->sq[s] = (unsigned char)pc;
    p->key ^= zob[pc][s];
    p->eval += pst[pc][s];
    if ((pc & 7) == KING) p->kpos[COLOR(pc)] = s;
}

static void take(Pos *p, int s)
{
    int pc = p->sq[s];
    p->sq[s] = 0;
    p->key ^= zob[pc][s];
    p->eval -= pst[pc][s];
}

static void make(Pos *p, int mv)
{
    int f = mv & 255, t = mv >> 8, pc = p->sq[f];
    Hist *h = &p->hist[p->nh++];
    h->key = p->key;
    h->move = mv;
    h->cap = (signed char)p->sq[t];
    h->chk = 0;
    h->side = (signed char)p->side;
    if (p->sq[t]) take(p, t);
    take(p, f);
    put(p, t, pc);
    p->side ^= 1;
    p->key ^= zobSide;
}

static void unmake(Pos *p)
{
    Hist *h = &p->hist[--p->nh];
    int f = h->move & 255, t = h->move >> 8, pc = p->sq[t];
    take(p, t);
    put(p, f, pc);
    if (h->cap) put(p, t, h->cap);
    p->side = h->side;
    p->key = h->key;
}

static int piece_of(char ch)
{
    static const char *up = "KABNRCPEH", *lo = "kabnrcpeh";
    static const int type[9] = { KING, ADVISOR, BISHOP, KNIGHT, ROOK, CANNON, PAWN, BISHOP, KNIGHT };
    const char *q;
    if (ch && (q = strchr(up, ch)) != NULL) return type[q - up];
    if (ch && (q = strchr(lo, ch)) != NULL) return type[q - lo] | BLACK;
    return 0;
}

static void load_fen(Pos *p, const char *fen)
{
    int r = 3, c = 3, pc;
    memset(p->sq, 0, sizeof p->sq);
    p->side = p->eval = p->nh = p->base = 0;
    p->kpos[0] = p->kpos[1] = 0;
    p->key = 0;
    for (; fen && *fen && *fen != ' '; fen++) {
        if (*fen == '/') { r++; c = 3; }
        else if (*fen >= '1' && *fen <= '9') c += *fen - '0';
        else if ((pc = piece_of(*fen)) != 0) {
            if (r <= 12 && c <= 11) put(p, c + r * 16, pc);
            c++;
        }
    }
    while (fen && *fen == ' ') fen++;
    if (fen && *fen == 'b') { p->side = 1; p->key ^= zobSide; }
}

static void to_fen(const Pos *p, char *out)
{
    static const char letters[] = " KABNRCP kabnrcp";
    int r, c, n = 0;
    for (r = 3; r <= 12; r++) {
        int empty = 0;
        for (c = 3; c <= 11; c++) {
            int pc = p->sq[c + r * 16];
            if (!pc) { empty++; continue; }
            if (empty) out[n++] = (char)('0' + empty);
            empty = 0;
            out[n++] = letters[pc];
        }
        if (empty) out[n++] = (char)('0' + empty);
        if (r < 12) out[n++] = '/';
    }
    out[n++] = ' ';
    out[n++] = p->side ? 'b' : 'w';
    out[n] = 0;
}

/* ---------------------------------------------------------------- rules */

static int own_half(int s, int side) { return side ? (s >> 4) <= 7 : (s >> 4) >= 8; }

/* Whether side's king is attacked (including by the other king on an open file). */
static int in_check(const Pos *p, int side)
{
    int k = p->kpos[side], opp = (side ^ 1) << 3, i, t;
    if (!k || p->sq[k] != (KING | (side << 3))) return 0;
    for (i = 0; i < 4; i++) {
        int d = kDir[i];
        for (t = k + d; inBoard[t] && !p->sq[t]; t += d) {}
        if (!inBoard[t]) continue;
        if (p->sq[t] == (ROOK | opp) || p->sq[t] == (KING | opp)) return 1;
        for (t += d; inBoard[t] && !p->sq[t]; t += d) {}
        if (inBoard[t] && p->sq[t] == (CANNON | opp)) return 1;
    }
    for (i = 0; i < 8; i++) {
        int h = k - nDir[i];
        if (p->sq[h] == (KNIGHT | opp) && !p->sq[h + nLeg[i]]) return 1;
    }
    return p->sq[k - 1] == (PAWN | opp) || p->sq[k + 1] == (PAWN | opp)
        || p->sq[k + (side ? 16 : -16)] == (PAWN | opp);
}

/* Pseudo-legal moves of the side to move (captures only when caps). */
static int gen(const Pos *p, int *mv, int caps)
{
    int n = 0, side = p->side, fwd = side ? 16 : -16, f, i, t;
#define ADD(to) do { int c_ = p->sq[to]; \
        if (c_ ? COLOR(c_) != side : !caps) mv[n++] = f | (to) << 8; } while (0)
    for (f = FIRST_SQ; f <= LAST_SQ; f++) {
        int pc = p->sq[f];
        if (!pc || COLOR(pc) != side) continue;
        switch (pc & 7) {
        case KING:
            for (i = 0; i < 4; i++) if (palace[t = f + kDir[i]] == side + 1) ADD(t);
            break;
        case ADVISOR:
            for (i = 0; i < 4; i++) if (palace[t = f + aDir[i]] == side + 1) ADD(t);
            break;
        case BISHOP:
            for (i = 0; i < 4; i++) {
                t = f + bDir[i];
                if (inBoard[t] && own_half(t, side) && !p->sq[f + bDir[i] / 2]) ADD(t);
            }
            break;
        case KNIGHT:
            for (i = 0; i < 8; i++) {
                t = f + nDir[i];
                if (inBoard[t] && !p->sq[f + nLeg[i]]) ADD(t);
            }
            break;
        case ROOK:
        case CANNON:
            for (i = 0; i < 4; i++) {
                int d = kDir[i];
                for (t = f + d; inBoard[t] && !p->sq[t]; t += d)
                    if (!caps) mv[n++] = f | t << 8;
                if (!inBoard[t]) continue;
                if ((pc & 7) == CANNON)
                    for (t += d; inBoard[t] && !p->sq[t]; t += d) {}
                if (inBoard[t] && COLOR(p->sq[t]) != side) mv[n++] = f | t << 8;
            }
            break;
        case PAWN:
            if (inBoard[t = f + fwd]) ADD(t);
            if (!own_half(f, side)) {
                if (inBoard[t = f - 1]) ADD(t);
                if (inBoard[t = f + 1]) ADD(t);
            }
            break;
        }
    }
#undef ADD
    return n;
}

static int gen_legal(Pos *p, int *mv)
{
    int tmp[MAXMOVES], n = gen(p, tmp, 0), k = 0, i;
    for (i = 0; i < n; i++) {
        make(p, tmp[i]);
        if (!in_check(p, p->side ^ 1)) mv[k++] = tmp[i];
        unmake(p);
    }
    return k;
}

static int is_legal(Pos *p, int mv)
{
    int moves[MAXMOVES], n, i, f = mv & 255, t = mv >> 8;
    if (mv < 0 || mv > 0xFFFF || !inBoard[f] || !inBoard[t] || f == t) return 0;
    n = gen_legal(p, moves);
    for (i = 0; i < n; i++) if (moves[i] == mv) return 1;
    return 0;
}

/* 1 (+2 side to move always checked, +4 other side always checked) when the current position
 * occurred n earlier times since the last capture; else 0. */
static int repeat_status(const Pos *p, int n)
{
    int i, count = 0, first = -1, us = 1, them = 1;
    if (n <= 0) return 0;
    for (i = p->nh - 1; i >= 0 && !p->hist[i].cap; i--)
        if (p->hist[i].key == p->key && ++count == n) { first = i; break; }
    if (first < 0) return 0;
    for (i = first; i < p->nh; i++) {
        if (p->hist[i].side == p->side) us &= p->hist[i].chk;
        else them &= p->hist[i].chk;
    }
    return 1 | (us ? 2 : 0) | (them ? 4 : 0);
}

/* ---------------------------------------------------------------- search */

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (double)ts.tv_sec + (double)ts.tv_nsec * 1e-9;
}

static int check_stop(Search *s)
{
    if (!s->stopped && (*s->stop || ((++s->nodes & 1023) == 0 && s->deadline >= 0
                                      && now() > s->deadline)))
        s->stopped = 1;
    return s->stopped;
}

static int evaluate(const Pos *p) { return p->side ? -p->eval : p->eval; }

static int repeated(const Pos *p)
{
    int i;
    for (i = p->nh - 1; i >= 0 && !p->hist[i].cap; i--)
        if (p->hist[i].key == p->key) return 1;
    return 0;
}

/* Captures first (most valuable victim, least valuable attacker), then history score. */
static void score_moves(const Search *s, const Pos *p, const int *mv, int *sc, int n)
{
    int i;
    for (i = 0; i < n; i++) {
        int f = mv[i] & 255, t = mv[i] >> 8, cap = p->sq[t];
        sc[i] = cap ? (1 << 22) + pval[cap & 7] * 16 - pval[p->sq[f] & 7] / 100
                    : s->hh[p->sq[f]][t];
    }
}

/* Brings the best remaining move to slot i and returns it. */
static int pick(int *mv, int *sc, int n, int i)
{
    int j, b = i, tm, ts;
    for (j = i + 1; j < n; j++) if (sc[j] > sc[b]) b = j;
    tm = mv[i]; mv[i] = mv[b]; mv[b] = tm;
    ts = sc[i]; sc[i] = sc[b]; sc[b] = ts;
    return mv[i];
}

static void reward(Search *s, int pc, int t, int depth)
{
    int a, b;
    if ((s->hh[pc][t] += depth * depth) < (1 << 20)) return;
    for (a = 0; a < 16; a++) for (b = 0; b < 256; b++) s->hh[a][b] /= 2;
}

static int qsearch(Search *s, int alpha, int beta, int ply)
{
    Pos *p = &s->p;
    int mv[MAXMOVES], sc[MAXMOVES], n, i, v, best;
    if (check_stop(s)) return 0;
    best = evaluate(p);
    if (best >= beta || ply >= MAXPLY) return best;
    if (best > alpha) alpha = best;
    n = gen(p, mv, 1);
    score_moves(s, p, mv, sc, n);
    for (i = 0; i < n; i++) {
        make(p, pick(mv, sc, n, i));
        if (in_check(p, p->side ^ 1)) { unmake(p); continue; }
        v = -qsearch(s, -beta, -alpha, ply + 1);
        unmake(p);
        if (s->stopped) return 0;
        if (v > best) {
            best = v;
            if (v > alpha) alpha = v;
            if (v >= beta) break;
        }
    }
    return best;
}

static int search(Search *s, int alpha, int beta, int depth, int ply)
{
    Pos *p = &s->p;
    int mv[MAXMOVES], sc[MAXMOVES], n, i, v, best = -INF, legal = 0;
    if (check_stop(s)) return 0;
    if (ply >= MAXPLY) return evaluate(p);
    if (repeated(p)) return 0;
    if (in_check(p, p->side)) depth++;             /* check extension */
    if (depth <= 0) return qsearch(s, alpha, beta, ply);
    n = gen(p, mv, 0);
    score_moves(s, p, mv, sc, n);
    for (i = 0; i < n; i++) {
        int m = pick(mv, sc, n, i), pc = p->sq[m & 255], cap = p->sq[m >> 8];
        make(p, m);
        if (in_check(p, p->side ^ 1)) { unmake(p); continue; }
        legal++;
        v = -search(s, -beta, -alpha, depth - 1, ply + 1);
        unmake(p);
        if (s->stopped) return 0;
        if (v > best) {
            best = v;
            if (v > alpha) alpha = v;
            if (v >= beta) {
                if (!cap) reward(s, pc, m >> 8, depth);
                break;
            }
        }
    }
    return legal ? best : -MATE + ply;           /* no legal move: mate or stalemate, a loss */
}

/* Best legal move for the side to move of e->pos (not played), 0 when there is none. */
static int find_best(Engine *e, double seconds, int depth)
{
    Search *s = malloc(sizeof *s);
    int mv[MAXMOVES], sc[MAXMOVES], reply[MAXMOVES], n, i, j, d, best = 0, stale = 0, maxd;
    Pos *p;
    if (!s) return 0;
    memset(s->hh, 0, sizeof s->hh);
    s->p = e->pos;
    s->stop = &e->stop;
    s->stopped = 0;
    s->nodes = 0;
    if (seconds <= 0 && depth <= 0) seconds = 1;   /* neither limit given: one second */
    s->deadline = seconds > 0 ? now() + seconds : -1;
    p = &s->p;
    n = gen_legal(p, mv);
    for (i = 0; i < n && !best; i++) {             /* opponent left without moves: checkmate */
        make(p, mv[i]);                            /* preferred, else stalemate (also a win) */
        if (gen_legal(p, reply) == 0) {
            if (in_check(p, p->side)) best = mv[i];
            else if (!stale) stale = mv[i];
        }
        unmake(p);
    }
    if (!best) best = stale;
    if (best || n == 0) { free(s); return best; }
    if (n == 1) { free(s); return mv[0]; }
    score_moves(s, p, mv, sc, n);
    for (i = 0; i < n; i++) pick(mv, sc, n, i);
    best = mv[0];
    maxd = depth > 0 && depth < MAXDEPTH ? depth : MAXDEPTH;
    for (d = 1; d <= maxd && !s->stopped; d++) {
        int alpha = -INF;
        for (i = 0; i < n; i++) {
            int m = mv[i], v;
            make(p, m);
            v = -search(s, -INF, -alpha, d - 1, 1);
            unmake(p);
            if (s->stopped) break;                 /* an unfinished move's score is ignored */
            if (v > alpha) {
                alpha = v;
                best = m;
                for (j = i; j > 0; j--) mv[j] = mv[j - 1];
                mv[0] = m;                         /* search it first next iteration */
            }
        }
        if (alpha > MATE - MAXPLY || (alpha < -MATE + MAXPLY && alpha > -INF)) break;
    }
    free(s);
    return best;
}

/* ---------------------------------------------------------------- JNI */

#define ENG(h) ((Engine *)(intptr_t)(h))
#define GET(ret) Engine *e = ENG(h); if (!e) return ret
#define JFN(ret, name) JNIEXPORT ret JNICALL Java_com_branora_jnivda_XiangqiAI_##name

JFN(jlong, jniInitialize)(JNIEnv *env, jobject obj)
{
    Engine *e;
    (void)env; (void)obj;
    pthread_once(&tablesOnce, init_tables);
    if ((e = calloc(1, sizeof *e)) == NULL) return 0;
    load_fen(&e->pos, START_FEN);
    return (jlong)(intptr_t)e;
}

/* XiangqiAI holds one lock over dispose and findSolution, so no search runs here. */
JFN(void, jniDispose)(JNIEnv *env, jobject obj, jlong h)
{
    GET();
    (void)env; (void)obj;
    free(e);
}

JFN(jint, jniFindSolution)(JNIEnv *env, jobject obj, jlong h, jfloat seconds, jint depth)
{
    GET(0);
    (void)env; (void)obj;
    return find_best(e, seconds, depth);
}

JFN(void, jniFromFen)(JNIEnv *env, jobject obj, jlong h, jstring fen, jint side)
{
    const char *s;
    GET();
    (void)obj; (void)side;
    s = fen ? (*env)->GetStringUTFChars(env, fen, NULL) : NULL;
    load_fen(&e->pos, s);
    if (s) (*env)->ReleaseStringUTFChars(env, fen, s);
}

JFN(jstring, jniToFen)(JNIEnv *env, jobject obj, jlong h)
{
    char buf[128];
    GET(NULL);
    (void)obj;
    to_fen(&e->pos, buf);
    return (*env)->NewStringUTF(env, buf);
}

JFN(void, jniSetStopSearch)(JNIEnv *env, jobject obj, jlong h, jboolean stop)
{
    GET();
    (void)env; (void)obj;
    e->stop = stop ? 1 : 0;
}

JFN(jboolean, jniValidMove)(JNIEnv *env, jobject obj, jlong h, jint move)
{
    GET(JNI_FALSE);
    (void)env; (void)obj;
    return is_legal(&e->pos, move) ? JNI_TRUE : JNI_FALSE;
}

JFN(jint, jniGetPlayer)(JNIEnv *env, jobject obj, jlong h)
{
    GET(0);
    (void)env; (void)obj;
    return e->pos.side;
}

JFN(jboolean, jniMakeMove)(JNIEnv *env, jobject obj, jlong h, jint move)
{
    Pos *p;
    GET(JNI_FALSE);
    (void)env; (void)obj;
    p = &e->pos;
    if (!is_legal(p, move)) return JNI_FALSE;
    if (p->nh >= GAMEHIST) {                       /* drop the oldest records */
        memmove(p->hist, p->hist + 256, (size_t)(p->nh - 256) * sizeof(Hist));
        p->nh -= 256;
        p->base += 256;
    }
    make(p, move);
    p->hist[p->nh - 1].chk = (signed char)in_check(p, p->side);
    return JNI_TRUE;
}

JFN(jint, jniGetRepeatStatus)(JNIEnv *env, jobject obj, jlong h, jint n)
{
    GET(0);
    (void)env; (void)obj;
    return repeat_status(&e->pos, n);
}

JFN(void, jniChangeSide)(JNIEnv *env, jobject obj, jlong h)
{
    GET();
    (void)env; (void)obj;
    e->pos.side ^= 1;
    e->pos.key ^= zobSide;
}

JFN(jboolean, jniIsMate)(JNIEnv *env, jobject obj, jlong h)
{
    int mv[MAXMOVES];
    GET(JNI_FALSE);
    (void)env; (void)obj;
    return gen_legal(&e->pos, mv) == 0 ? JNI_TRUE : JNI_FALSE;
}

JFN(jboolean, jniChecked)(JNIEnv *env, jobject obj, jlong h)
{
    GET(JNI_FALSE);
    (void)env; (void)obj;
    return in_check(&e->pos, e->pos.side) ? JNI_TRUE : JNI_FALSE;
}

JFN(jint, jniGetMoveCount)(JNIEnv *env, jobject obj, jlong h)
{
    GET(0);
    (void)env; (void)obj;
    return e->pos.base + e->pos.nh;
}

JFN(void, jniUndo)(JNIEnv *env, jobject obj, jlong h)
{
    GET();
    (void)env; (void)obj;
    if (e->pos.nh > 0) unmake(&e->pos);
}
