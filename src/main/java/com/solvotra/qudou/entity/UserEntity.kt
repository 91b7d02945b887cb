/*
 * Wrapper holding a single User in its user_data field.
 */
package com.solvotra.qudou.entity

data class UserEntity(
	val user_data: User
)
