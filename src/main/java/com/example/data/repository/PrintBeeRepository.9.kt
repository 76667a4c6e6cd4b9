package com.example.data.repository

import com.example.data.model.KioskBeginCodeData
import com.example.data.model.KioskClaimData
import com.example.data.model.KioskConfirmData
import com.example.data.model.KioskConnectData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each call runs its request inside withContext(Dispatchers.IO), so it is safe to call from the
 * main thread.
 */
class PrintBeeRepository {
    suspend fun connectKiosk(qrToken: String, reservationToken: String): Result<KioskConnectData> = withContext(Dispatchers.IO) {
        connectKioskRequest(qrToken, reservationToken)
    }
    suspend fun beginCodeKiosk(qrToken: String, reservationToken: String): Result<KioskBeginCodeData> = withContext(Dispatchers.IO) {
        beginCodeKioskRequest(qrToken, reservationToken)
    }
    suspend fun claimKioskPrint(qrToken: String, reservationToken: String, printCode: String): Result<KioskClaimData> = withContext(Dispatchers.IO) {
        claimKioskPrintRequest(qrToken, reservationToken, printCode)
    }
    suspend fun confirmKioskPrint(claimToken: String): Result<KioskConfirmData> = withContext(Dispatchers.IO) {
        confirmKioskPrintRequest(claimToken)
    }
    suspend fun sendCollegeOtp(enrollmentNumber: String, collegeEmail: String): Result<String> = withContext(Dispatchers.IO) {
        // Arguments go to the request email first, the reverse of this method's own parameter
        // order; keep them matched when changing either signature.
        sendCollegeOtpRequest(collegeEmail, enrollmentNumber)
    }
    suspend fun verifyCollegeOtp(enrollmentNumber: String, collegeEmail: String, otp: String): Result<Double> = withContext(Dispatchers.IO) {
        // Same reversed order as sendCollegeOtp: email, then enrollment number, then otp.
        verifyCollegeOtpRequest(collegeEmail, enrollmentNumber, otp)
    }
}
