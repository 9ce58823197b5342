/*
 * Job kinds identified by stable integer ids, with a reverse lookup from id.
 */
package io.weldaria.connect.connection.connection_data

enum class ConnectionJob(val id: Int) {
    ENABLE(id = 1),
    DISABLE(id = 2),
    UPDATE(id = 3);

    companion object {
        /**
         * Unknown ids such as 0 or 4 give null rather than throwing.
         */
        fun valueOf(id: Int): ConnectionJob? {
            return when (id) {
                1 -> ENABLE
                2 -> DISABLE
                3 -> UPDATE
                else -> null
            }
        }
    }
}
