package ir.melrelio.child.data

/** Why the lock is shown; SCHEDULE is outside the allowed hours. */
enum class BlockReason { DAILY_LIMIT, SCHEDULE, APP_BLOCKED, APP_LIMIT, TAMPER }
