package com.seltetix.rdrand

/** The mechanism that produced random bytes. */
enum class Source(val id: String) {
    /**
     * id is the lower-case form of the name.
     */
    RDRAND("rdrand"), RNDR("rndr"), SERVICE("service");
}
