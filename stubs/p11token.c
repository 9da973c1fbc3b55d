/*
 * Stand-in for the token device and its vendor's PKCS#11 library, which can't be had here.
 * The slots come from a text file: the one that P11TOKEN_FILE names, else tokens.txt beside this
 * library. A line is a slot: "-" for a reader without a token, or a token as
 *     label user-PIN SO-PIN tries flags
 * The tokens live in memory for the life of the process, through C_Finalize and C_Initialize.
 * A wrong PIN returns WRONG_PIN | the tries left, a PIN with no tries left CKR_PIN_LOCKED.
 * A token with 0 tries counts none: a wrong PIN returns CKR_PIN_INCORRECT.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

#define MAX_SLOTS 16
#define MAX_SESSIONS 64
#define MIN_PIN 6
#define MAX_PIN 32
#define WRONG_PIN 0x60000000UL

struct token {
	int present;
	char label[33], pin[2][MAX_PIN + 1];	/* pin[CKU_SO], pin[CKU_USER] */
	unsigned long tries[2], max;
	CK_FLAGS flags;
	long login;				/* CKU_SO, CKU_USER or -1 */
};

static struct token tokens[MAX_SLOTS];
static CK_ULONG slot_count;
static int loaded, initialized;
static struct { int open; CK_SLOT_ID slot; CK_FLAGS flags; } sessions[MAX_SESSIONS];

static void load(void)
{
	char path[4096], line[256], *slash;
	const char *file = getenv("P11TOKEN_FILE");
	Dl_info dl;
	FILE *f;

	if (!file && dladdr((void *) load, &dl) && dl.dli_fname) {
		snprintf(path, sizeof path - 16, "%s", dl.dli_fname);
		slash = strrchr(path, '/');
		strcpy(slash ? slash + 1 : path, "tokens.txt");
		file = path;
	}
	loaded = 1;
	if (!(f = fopen(file, "r")))
		return;
	while (slot_count < MAX_SLOTS && fgets(line, sizeof line, f)) {
		struct token *t = &tokens[slot_count];
		if (line[0] == '#' || line[0] == '\n')
			continue;
		t->present = sscanf(line, "%32s %32s %32s %lu %lx", t->label, t->pin[CKU_USER],
				    t->pin[CKU_SO], &t->max, &t->flags) == 5;
		t->tries[CKU_SO] = t->tries[CKU_USER] = t->max;
		t->login = -1;
		slot_count++;
	}
	fclose(f);
}

static void pad(CK_UTF8CHAR *dst, const char *src, size_t size)
{
	memset(dst, ' ', size);
	memcpy(dst, src, strnlen(src, size));
}

static CK_RV token_present(CK_SLOT_ID slot)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	if (slot >= slot_count)
		return CKR_SLOT_ID_INVALID;
	return tokens[slot].present ? CKR_OK : CKR_TOKEN_NOT_PRESENT;
}

/* The token of an open session, or NULL. */
static struct token *token_of(CK_SESSION_HANDLE h)
{
	return h >= 1 && h <= MAX_SESSIONS && sessions[h - 1].open ? &tokens[sessions[h - 1].slot] : NULL;
}

#define NO_SESSION (initialized ? CKR_SESSION_HANDLE_INVALID : CKR_CRYPTOKI_NOT_INITIALIZED)

/* Counts a wrong PIN and locks it at zero tries; a good PIN gets all its tries back. */
static CK_RV check_pin(struct token *t, CK_USER_TYPE who, CK_UTF8CHAR_PTR pin, CK_ULONG len)
{
	if (t->max && t->tries[who] == 0)
		return CKR_PIN_LOCKED;
	if (len != strlen(t->pin[who]) || memcmp(pin, t->pin[who], len) != 0) {
		if (!t->max)
			return CKR_PIN_INCORRECT;
		if (--t->tries[who] == 0)
			t->flags |= who == CKU_SO ? CKF_SO_PIN_LOCKED : CKF_USER_PIN_LOCKED;
		return WRONG_PIN | t->tries[who];
	}
	t->tries[who] = t->max;
	return CKR_OK;
}

static void set_pin(struct token *t, CK_USER_TYPE who, CK_UTF8CHAR_PTR pin, CK_ULONG len)
{
	memcpy(t->pin[who], pin, len);
	t->pin[who][len] = 0;
	t->tries[who] = t->max;
	t->flags &= ~(who == CKU_SO ? CKF_SO_PIN_LOCKED : CKF_USER_PIN_LOCKED);
}

CK_RV C_Initialize(CK_VOID_PTR args)
{
	if (initialized)
		return CKR_CRYPTOKI_ALREADY_INITIALIZED;
	if (!loaded)
		load();
	initialized = 1;
	return CKR_OK;
}

CK_RV C_Finalize(CK_VOID_PTR reserved)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	memset(sessions, 0, sizeof sessions);
	for (CK_ULONG i = 0; i < slot_count; i++)
		tokens[i].login = -1;
	initialized = 0;
	return CKR_OK;
}

CK_RV C_GetInfo(CK_INFO_PTR info)
{
	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	memset(info, 0, sizeof *info);
	info->cryptokiVersion.major = 2;
	info->cryptokiVersion.minor = 20;
	pad(info->manufacturerID, "Stand-in token", sizeof info->manufacturerID);
	pad(info->libraryDescription, "Stand-in PKCS#11 library", sizeof info->libraryDescription);
	info->libraryVersion.major = 1;
	return CKR_OK;
}

CK_RV C_GetSlotList(CK_BBOOL present, CK_SLOT_ID_PTR list, CK_ULONG_PTR count)
{
	CK_ULONG n = 0;
	CK_RV rv;

	if (!initialized)
		return CKR_CRYPTOKI_NOT_INITIALIZED;
	for (CK_ULONG i = 0; i < slot_count; i++)
		if (!present || tokens[i].present) {
			if (list && n < *count)
				list[n] = i;
			n++;
		}
	rv = list && n > *count ? CKR_BUFFER_TOO_SMALL : CKR_OK;
	*count = n;
	return rv;
}

CK_RV C_GetTokenInfo(CK_SLOT_ID slot, CK_TOKEN_INFO_PTR info)
{
	CK_RV rv = token_present(slot);
	char serial[17];

	if (rv != CKR_OK)
		return rv;
	memset(info, 0, sizeof *info);
	pad(info->label, tokens[slot].label, sizeof info->label);
	pad(info->manufacturerID, "Stand-in token", sizeof info->manufacturerID);
	pad(info->model, "p11token", sizeof info->model);
	snprintf(serial, sizeof serial, "%016lu", slot);
	memcpy(info->serialNumber, serial, sizeof info->serialNumber);
	info->flags = tokens[slot].flags;
	info->ulSessionCount = info->ulRwSessionCount = CK_UNAVAILABLE_INFORMATION;
	info->ulMaxPinLen = MAX_PIN;
	info->ulMinPinLen = MIN_PIN;
	info->ulTotalPublicMemory = info->ulFreePublicMemory = CK_UNAVAILABLE_INFORMATION;
	info->ulTotalPrivateMemory = info->ulFreePrivateMemory = CK_UNAVAILABLE_INFORMATION;
	pad(info->utcTime, "", sizeof info->utcTime);
	return CKR_OK;
}

CK_RV C_OpenSession(CK_SLOT_ID slot, CK_FLAGS flags, CK_VOID_PTR app, CK_NOTIFY notify,
		    CK_SESSION_HANDLE_PTR h)
{
	CK_RV rv = token_present(slot);

	if (rv != CKR_OK)
		return rv;
	if (!(flags & CKF_SERIAL_SESSION))
		return CKR_SESSION_PARALLEL_NOT_SUPPORTED;
	for (int i = 0; i < MAX_SESSIONS; i++)
		if (!sessions[i].open) {
			sessions[i].open = 1;
			sessions[i].slot = slot;
			sessions[i].flags = flags;
			*h = i + 1;
			return CKR_OK;
		}
	return CKR_SESSION_COUNT;
}

CK_RV C_GetSessionInfo(CK_SESSION_HANDLE h, CK_SESSION_INFO_PTR info)
{
	struct token *t = token_of(h);
	int rw;

	if (!t)
		return NO_SESSION;
	rw = (sessions[h - 1].flags & CKF_RW_SESSION) != 0;
	info->slotID = sessions[h - 1].slot;
	info->state = t->login == CKU_SO ? CKS_RW_SO_FUNCTIONS
		    : t->login == CKU_USER ? (rw ? CKS_RW_USER_FUNCTIONS : CKS_RO_USER_FUNCTIONS)
		    : (rw ? CKS_RW_PUBLIC_SESSION : CKS_RO_PUBLIC_SESSION);
	info->flags = sessions[h - 1].flags;
	info->ulDeviceError = 0;
	return CKR_OK;
}

CK_RV C_Login(CK_SESSION_HANDLE h, CK_USER_TYPE type, CK_UTF8CHAR_PTR pin, CK_ULONG len)
{
	struct token *t = token_of(h);
	CK_RV rv;

	if (!t)
		return NO_SESSION;
	if (type != CKU_SO && type != CKU_USER)
		return CKR_USER_TYPE_INVALID;
	if (t->login != -1)
		return t->login == (long) type ? CKR_USER_ALREADY_LOGGED_IN : CKR_USER_ANOTHER_ALREADY_LOGGED_IN;
	if ((rv = check_pin(t, type, pin, len)) == CKR_OK)
		t->login = type;
	return rv;
}

CK_RV C_Logout(CK_SESSION_HANDLE h)
{
	struct token *t = token_of(h);

	if (!t)
		return NO_SESSION;
	if (t->login == -1)
		return CKR_USER_NOT_LOGGED_IN;
	t->login = -1;
	return CKR_OK;
}

CK_RV C_InitPIN(CK_SESSION_HANDLE h, CK_UTF8CHAR_PTR pin, CK_ULONG len)
{
	struct token *t = token_of(h);

	if (!t)
		return NO_SESSION;
	if (t->login != CKU_SO)
		return CKR_USER_NOT_LOGGED_IN;
	if (len < MIN_PIN || len > MAX_PIN)
		return CKR_PIN_LEN_RANGE;
	set_pin(t, CKU_USER, pin, len);
	return CKR_OK;
}

/* Changes the PIN of who is logged in; the user PIN when nobody is. */
CK_RV C_SetPIN(CK_SESSION_HANDLE h, CK_UTF8CHAR_PTR old, CK_ULONG old_len, CK_UTF8CHAR_PTR pin, CK_ULONG len)
{
	struct token *t = token_of(h);
	CK_USER_TYPE who;
	CK_RV rv;

	if (!t)
		return NO_SESSION;
	if (len < MIN_PIN || len > MAX_PIN)
		return CKR_PIN_LEN_RANGE;
	who = t->login == CKU_SO ? CKU_SO : CKU_USER;
	if ((rv = check_pin(t, who, old, old_len)) != CKR_OK)
		return rv;
	set_pin(t, who, pin, len);
	if (who == CKU_USER)
		t->flags &= ~CKF_USER_PIN_TO_BE_CHANGED;
	return CKR_OK;
}

static CK_FUNCTION_LIST functions = {
	.version = { 2, 20 },
	.C_Initialize = C_Initialize, .C_Finalize = C_Finalize, .C_GetInfo = C_GetInfo,
	.C_GetFunctionList = C_GetFunctionList, .C_GetSlotList = C_GetSlotList,
	.C_GetTokenInfo = C_GetTokenInfo, .C_OpenSession = C_OpenSession,
	.C_GetSessionInfo = C_GetSessionInfo, .C_Login = C_Login, .C_Logout = C_Logout,
	.C_InitPIN = C_InitPIN, .C_SetPIN = C_SetPIN,
};

/* How a PKCS#11 loader such as p11-kit finds the functions of a registered module. */
CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
{
	*list = &functions;
	return CKR_OK;
}
