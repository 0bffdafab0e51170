/* libpluginoptimizer: the native side of PluginDexOptimizer. Both methods run the command with
 * /bin/sh -c and return its exit status (-1 when it could not be run or did not exit). */
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <sys/wait.h>

extern char **environ;

static jint run(JNIEnv *env, jboolean enable, jstring commands) {
	if (commands == NULL) return -1;
	const char *cmd = (*env)->GetStringUTFChars(env, commands, NULL);
	if (cmd == NULL) return -1;
	char *argv[] = { "sh", "-c", (char *) cmd, NULL };
	pid_t pid;
	int status, st = -1;
	if (posix_spawn(&pid, "/bin/sh", NULL, NULL, argv, environ) == 0
			&& waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
		st = WEXITSTATUS(status);
	}
	if (enable) fprintf(stderr, "pluginoptimizer: '%s' exit %d\n", cmd, st);
	(*env)->ReleaseStringUTFChars(env, commands, cmd);
	return st;
}

JNIEXPORT jint JNICALL Java_com_ralrara_browser_toolbar_plugin_PluginDexOptimizer_runShellScript(
		JNIEnv *env, jclass cls, jboolean enable, jstring commands) {
	return run(env, enable, commands);
}

JNIEXPORT jint JNICALL Java_com_ralrara_browser_toolbar_plugin_PluginDexOptimizer_runShellCommand(
		JNIEnv *env, jclass cls, jboolean enable, jstring commands) {
	return run(env, enable, commands);
}
