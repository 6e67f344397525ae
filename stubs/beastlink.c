/*
 * Stand-in for the native driver library (libbeastlink-1.0) and for the USB FPGA boards it drives.
 * Neither can be had here, so this file plays both: it keeps each board in memory, with 256 32-bit
 * registers and 64 KiB of block RAM behind an FPGA that must be programmed first. The boards are
 * listed by the environment variable BEASTLINK_STUB_DEVICES as vid:pid in hex, comma-separated;
 * unset means one board 10f8:c583.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#define BL_SUCCESS 0
#define BL_FAILED -1
#define BL_IF_BUFFER_SIZE 16384
#define BL_FLAG_CONST_ADDR 1
#define MAX_BOARDS 64
#define REG_COUNT 256
#define RAM_SIZE 65536

typedef struct
{
	int vid, pid;
	int handle; /* 0 while closed */
	int configured, timeout;
	unsigned int regs[REG_COUNT];
	unsigned char ram[RAM_SIZE];
	char userId[BL_IF_BUFFER_SIZE]; /* kept for the life of the process */
} Board;

static Board boards[MAX_BOARDS];
static int boardCount, enumerated[MAX_BOARDS], enumCount;
static int initialized, nextHandle = 1, logLevel;
static char lastError[BL_IF_BUFFER_SIZE];

static int fail(const char *format, ...)
{
	va_list args;
	va_start(args, format);
	vsnprintf(lastError, sizeof lastError, format, args);
	va_end(args);
	if (logLevel >= 1)
		fprintf(stderr, "beastlink: %s\n", lastError);
	return BL_FAILED;
}

static void note(const char *format, ...)
{
	va_list args;
	if (logLevel < 2)
		return;
	va_start(args, format);
	fprintf(stderr, "beastlink: ");
	vfprintf(stderr, format, args);
	fprintf(stderr, "\n");
	va_end(args);
}

static Board *board(int handle)
{
	if (!initialized)
	{
		fail("Library not initialized.");
		return NULL;
	}
	for (int i = 0; i < boardCount; i++)
		if (handle > 0 && boards[i].handle == handle)
			return &boards[i];
	fail("Invalid device handle %d.", handle);
	return NULL;
}

static Board *fpga(int handle)
{
	Board *b = board(handle);
	if (b != NULL && !b->configured)
	{
		fail("FPGA of device %d is not configured.", handle);
		return NULL;
	}
	return b;
}

static void clearFpga(Board *b)
{
	memset(b->regs, 0, sizeof b->regs);
	memset(b->ram, 0, sizeof b->ram);
}

void BlGetLastErrorText(int errorCode, char *text)
{
	(void)errorCode;
	snprintf(text, BL_IF_BUFFER_SIZE, "%s", lastError);
}

void BlGetVersion(int *major, int *minor, int *fix)
{
	*major = 1;
	*minor = 0;
	*fix = 0;
}

int BlInit(void)
{
	const char *list = getenv("BEASTLINK_STUB_DEVICES");
	char *end;
	int count = 0;
	if (list == NULL)
		list = "10f8:c583";
	while (*list != '\0')
	{
		if (count == MAX_BOARDS)
			return fail("More than %d boards in BEASTLINK_STUB_DEVICES.", MAX_BOARDS);
		boards[count].vid = (int)strtoul(list, &end, 16);
		if (end == list || *end != ':')
			return fail("Invalid board '%s' in BEASTLINK_STUB_DEVICES.", list);
		list = end + 1;
		boards[count].pid = (int)strtoul(list, &end, 16);
		if (end == list || (*end != ',' && *end != '\0'))
			return fail("Invalid board '%s' in BEASTLINK_STUB_DEVICES.", list);
		boards[count].handle = boards[count].configured = 0;
		count++;
		list = (*end == ',') ? end + 1 : end;
	}
	boardCount = count;
	enumCount = 0;
	initialized = 1;
	return BL_SUCCESS;
}

int BlCleanup(void)
{
	if (!initialized)
		return fail("Library not initialized.");
	for (int i = 0; i < boardCount; i++)
		boards[i].handle = 0;
	initialized = 0;
	return BL_SUCCESS;
}

int BlSetLogLevel(int level)
{
	if (level < 0 || level > 3)
		return fail("Invalid log level %d.", level);
	logLevel = level;
	return BL_SUCCESS;
}

int BlEnumerate(int vid, int pid, int *count)
{
	if (!initialized)
		return fail("Library not initialized.");
	enumCount = 0;
	for (int i = 0; i < boardCount; i++)
		if (boards[i].vid == vid && boards[i].pid == pid)
			enumerated[enumCount++] = i;
	*count = enumCount;
	return BL_SUCCESS;
}

int BlOpen(int enumIndex, int *handle)
{
	Board *b;
	if (!initialized)
		return fail("Library not initialized.");
	if (enumIndex < 0 || enumIndex >= enumCount)
		return fail("Invalid enumeration index %d.", enumIndex);
	b = &boards[enumerated[enumIndex]];
	if (b->handle != 0)
		return fail("Device %d is already open.", enumIndex);
	b->handle = *handle = nextHandle++;
	note("Opened device %d as handle %d.", enumIndex, b->handle);
	return BL_SUCCESS;
}

int BlClose(int handle)
{
	Board *b = board(handle);
	if (b == NULL)
		return BL_FAILED;
	b->handle = 0;
	note("Closed handle %d.", handle);
	return BL_SUCCESS;
}

int BlReadRegister(int handle, unsigned int reg, unsigned int *value)
{
	Board *b = fpga(handle);
	if (b == NULL)
		return BL_FAILED;
	if (reg >= REG_COUNT)
		return fail("Invalid register %u.", reg);
	*value = b->regs[reg];
	return BL_SUCCESS;
}

int BlWriteRegister(int handle, unsigned int reg, unsigned int value)
{
	Board *b = fpga(handle);
	if (b == NULL)
		return BL_FAILED;
	if (reg >= REG_COUNT)
		return fail("Invalid register %u.", reg);
	b->regs[reg] = value;
	return BL_SUCCESS;
}

static Board *blockBoard(int handle, unsigned int addr, int size, int flags)
{
	Board *b = fpga(handle);
	unsigned long last = (flags & BL_FLAG_CONST_ADDR) ? addr : (unsigned long)addr + size - 1;
	if (b != NULL && (size < 0 || addr >= RAM_SIZE || (size > 0 && last >= RAM_SIZE)))
	{
		fail("Block of %d bytes at 0x%x lies outside the block RAM.", size, addr);
		return NULL;
	}
	return b;
}

int BlReadBlock(int handle, unsigned int addr, unsigned char *buffer, int size, int flags)
{
	Board *b = blockBoard(handle, addr, size, flags);
	if (b == NULL)
		return BL_FAILED;
	for (int i = 0; i < size; i++)
		buffer[i] = b->ram[(flags & BL_FLAG_CONST_ADDR) ? addr : addr + i];
	return BL_SUCCESS;
}

int BlWriteBlock(int handle, unsigned int addr, const unsigned char *buffer, int size, int flags)
{
	Board *b = blockBoard(handle, addr, size, flags);
	if (b == NULL)
		return BL_FAILED;
	for (int i = 0; i < size; i++)
		b->ram[(flags & BL_FLAG_CONST_ADDR) ? addr : addr + i] = buffer[i];
	return BL_SUCCESS;
}

int BlResetFpga(int handle)
{
	Board *b = board(handle);
	if (b == NULL)
		return BL_FAILED;
	clearFpga(b);
	note("Reset FPGA of handle %d.", handle);
	return BL_SUCCESS;
}

/* Inflates zlib or gzip data into a new buffer, or gives NULL when it isn't such data. */
static unsigned char *inflateDesign(const unsigned char *in, int size, int *outSize)
{
	z_stream stream;
	unsigned long capacity = (unsigned long)size * 4 + 1024;
	unsigned char *out = malloc(capacity);
	int ret;
	memset(&stream, 0, sizeof stream);
	if (out == NULL || inflateInit2(&stream, 15 + 32) != Z_OK)
	{
		free(out);
		return NULL;
	}
	stream.next_in = (Bytef *)in;
	stream.avail_in = (uInt)size;
	do
	{
		if (stream.total_out == capacity)
		{
			unsigned char *grown = realloc(out, capacity * 2);
			if (grown == NULL)
				break;
			out = grown;
			capacity *= 2;
		}
		stream.next_out = out + stream.total_out;
		stream.avail_out = (uInt)(capacity - stream.total_out);
		ret = inflate(&stream, Z_NO_FLUSH);
	} while (ret == Z_OK);
	inflateEnd(&stream);
	if (ret != Z_STREAM_END)
	{
		free(out);
		return NULL;
	}
	*outSize = (int)stream.total_out;
	return out;
}

int BlProgramFpgaFromMemory(int handle, const unsigned char *buffer, int size, int compressed)
{
	static const unsigned char sync[4] = { 0xAA, 0x99, 0x55, 0x66 };
	Board *b = board(handle);
	const unsigned char *design = buffer;
	unsigned char *inflated = NULL;
	int found = 0;
	if (b == NULL)
		return BL_FAILED;
	if (compressed)
	{
		design = inflated = inflateDesign(buffer, size, &size);
		if (design == NULL)
			return fail("Compressed design could not be inflated.");
	}
	for (int i = 0; i + 4 <= size && !found; i++)
		found = memcmp(design + i, sync, 4) == 0;
	free(inflated);
	if (!found)
		return fail("Design holds no sync word.");
	b->configured = 1;
	clearFpga(b);
	note("Programmed FPGA of handle %d with %d bytes.", handle, size);
	return BL_SUCCESS;
}

int BlProgramFpgaFromBin(int handle, const char *fileName)
{
	FILE *file;
	unsigned char *data = NULL;
	long size = -1;
	int ret;
	if (board(handle) == NULL)
		return BL_FAILED;
	file = fopen(fileName, "rb");
	if (file != NULL && fseek(file, 0, SEEK_END) == 0 && (size = ftell(file)) >= 0 && fseek(file, 0, SEEK_SET) == 0)
	{
		data = malloc(size > 0 ? size : 1);
		if (data == NULL || fread(data, 1, size, file) != (size_t)size)
			size = -1;
	}
	if (file != NULL)
		fclose(file);
	if (size < 0)
	{
		free(data);
		return fail("Cannot read file '%s'.", fileName);
	}
	ret = BlProgramFpgaFromMemory(handle, data, (int)size, 0);
	free(data);
	return ret;
}

int BlSetTimeout(int handle, int timeout)
{
	Board *b = board(handle);
	if (b == NULL)
		return BL_FAILED;
	if (timeout < 0)
		return fail("Invalid timeout %d.", timeout);
	b->timeout = timeout;
	return BL_SUCCESS;
}

int BlSetUserId(int handle, const char *userId)
{
	Board *b = board(handle);
	if (b == NULL)
		return BL_FAILED;
	snprintf(b->userId, BL_IF_BUFFER_SIZE, "%.*s", BL_IF_BUFFER_SIZE - 1, userId);
	return BL_SUCCESS;
}

int BlGetUserId(int handle, char *userId)
{
	Board *b = board(handle);
	if (b == NULL)
		return BL_FAILED;
	snprintf(userId, BL_IF_BUFFER_SIZE, "%s", b->userId);
	return BL_SUCCESS;
}

int BlGetSerialNumber(int handle, char *serialNumber)
{
	Board *b = board(handle);
	if (b == NULL)
		return BL_FAILED;
	snprintf(serialNumber, BL_IF_BUFFER_SIZE, "STUB%04d", (int)(b - boards) + 1);
	return BL_SUCCESS;
}

int BlGetFirmwareVersion(int handle, int *major, int *minor, int *fix)
{
	if (board(handle) == NULL)
		return BL_FAILED;
	*major = 2;
	*minor = 0;
	*fix = 1;
	return BL_SUCCESS;
}

int BlGetDerivateInfo(int handle, char *info)
{
	if (board(handle) == NULL)
		return BL_FAILED;
	snprintf(info, BL_IF_BUFFER_SIZE, "stand-in board");
	return BL_SUCCESS;
}

int BlGetDerivateId(int handle, unsigned int *id)
{
	if (board(handle) == NULL)
		return BL_FAILED;
	*id = 0x80000001u;
	return BL_SUCCESS;
}
