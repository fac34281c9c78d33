/*
 * Carries a BackupProblem as an exception with an optional cause.
 */
package im.qchat.app.data.backups

/**
 * The message is the problem's enum name, such as "WrongKey".
 */
class BackupException(val problem: BackupProblem, cause: Throwable? = null) :
    Exception(problem.name, cause)
