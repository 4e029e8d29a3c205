/*
 * Ends the app by killing its own process, not by finishing an activity.
 */
package org.zalmera.webclient;

/**
 * Завершение приложения (второе нажатие «Назад» в {@link MainActivity})
 */
public final class AppExit {

	/** Завершает процесс приложения */
	public static void exit() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
