/*
 * Describes an offered incoming file transfer, where formattedSize defaults to
 * FileItem.formatFileSize applied to fileSize when the object is built.
 */
package com.galtavel.explorer.model

data class IncomingTransferRequest(
    val id: String,
    val senderName: String,
    val senderPlatform: DevicePlatform,
    val senderHost: String,
    val fileName: String,
    val fileSize: Long,
    val verificationPin: String,
    val formattedSize: String = FileItem.formatFileSize(fileSize),
)
