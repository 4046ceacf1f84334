package ru.bravoro.urgent_alarm.data

import java.io.IOException

internal class ApiException(val status: Int) : IOException("Ошибка сервера ($status)")
