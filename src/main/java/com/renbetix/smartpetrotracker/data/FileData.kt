/*
 * Data type with no fields or methods of its own.
 */
package com.renbetix.smartpetrotracker.data

class FileData {
}
