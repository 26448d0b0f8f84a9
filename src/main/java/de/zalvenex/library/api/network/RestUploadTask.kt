package de.zalvenex.library.api.network

import de.zalvenex.library.network.UploadTask

typealias RestUploadTask = UploadTask
