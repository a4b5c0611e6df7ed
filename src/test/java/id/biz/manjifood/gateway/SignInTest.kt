/*
 * Walks the account flows from the login screen on the sandbox stub: registration with a mailed
 * verification link, resends, refused links, password recovery, merchant application and approval,
 * choosing among merchants, routing by role and status, and logout. The stub's mailbox returns the
 * sent links, and the tests paste them back into the confirmation field. setAccount and approve
 * change server state between reloads.
 */
package id.biz.manjifood.gateway

import org.junit.Assert.assertEquals
import org.junit.Test

/** Start, sign-in, registration, recovery, application, selection, logout. */
class SignInTest : ScreenTest() {
    private val email = "baru@toko.test"

    /**
     * Ends on the notice that the verification link waits in the sandbox mailbox.
     */
    private fun register() {
        tap("Daftar")
        type("Server", stub.origin)
        type("Nama", "Sari")
        type("Email", email)
        type("Password", PASSWORD)
        tap("Buat akun")
        see("kotak surat sandbox administrator")
    }

    private fun verify(link: String) {
        type("Tautan konfirmasi", link)
        tap("Verifikasi")
    }

    @Test
    fun startsOnLoginWithoutSession() = see("Masuk ke akun merchant")

    @Test
    fun merchantSignsInToHome() {
        merchantHome()
        see("Total terverifikasi")
    }

    @Test
    fun registersResendsAndVerifiesTheMailedLink() {
        register()
        tap("Kirim ulang")
        see("Tautan verifikasi tersedia di kotak surat sandbox administrator.")
        // Two mails: one from registration and one from the resend. The newest link is the one
        // verified.
        assertEquals(2, stub.mailbox(email).size)
        verify(stub.mailbox(email).last())
        see("Pengajuan merchant")
    }

    @Test
    fun confirmLinkFromAnotherOriginIsRefused() {
        register()
        // A link with the host swapped and one with the path swapped are both refused with the
        // same message.
        verify(stub.mailbox(email).last().replace("127.0.0.1", "evil.example"))
        see("Gunakan tautan verifikasi MANJI dari origin server Anda")
        verify(stub.mailbox(email).last().replace("/auth/confirm", "/auth/other"))
        see("Gunakan tautan verifikasi MANJI dari origin server Anda")
    }

    @Test
    fun recoveryLinkLeadsToANewPassword() {
        stub.merchant(email, PASSWORD)
        tap("Lupa password")
        type("Server", stub.origin)
        type("Email", email)
        tap("Kirim tautan pemulihan")
        see("tautan pemulihan tersedia di kotak surat sandbox")
        verify(stub.mailbox(email).single())
        see("Atur password baru")
        // "pendek" is shorter than 12 characters and is refused. The longer password is then
        // saved, and the app goes on to the merchant's home.
        type("Password baru", "pendek")
        tap("Simpan password")
        see("Gunakan minimal 12 karakter")
        type("Password baru", "sandi-baru-panjang")
        tap("Simpan password")
        see("Password diperbarui dan sesi lain dicabut.")
        see("Toko Uji")
    }

    @Test
    fun applicationIsReviewedThenTheMerchantIsReady() {
        register()
        verify(stub.mailbox(email).single())
        type("Nama usaha", "Warung Sari")
        type("Telepon", "081234567890")
        tap("Ajukan")
        see("Pengajuan tersimpan. Tunggu peninjauan administrator.")
        see("SUBMITTED")
        // Approval happens on the server, so the app only shows the ready merchant after a reload.
        stub.approve(email)
        tap("Muat ulang")
        see("Warung Sari")
        see("Total terverifikasi")
    }

    @Test
    fun accountWithSeveralMerchantsChoosesOne() {
        stub.merchant(email, PASSWORD, "Toko Timur", "Toko Barat")
        signIn(email)
        see("Pilih merchant")
        tap("Toko Barat")
        see("Total terverifikasi")
        see("Toko Barat")
    }

    @Test
    fun routingFollowsRoleAndStatus() {
        stub.merchant(email, PASSWORD)
        // A USER role is denied. A MERCHANT that is SUSPENDED shows that status, and reaches home
        // only after it becomes ACTIVE.
        stub.setAccount(email, role = "USER")
        signIn(email)
        see("Akses ditolak")
        stub.setAccount(email, role = "MERCHANT", status = "SUSPENDED")
        tap("Muat ulang")
        see("SUSPENDED")
        stub.setAccount(email, status = "ACTIVE")
        tap("Muat ulang")
        see("Total terverifikasi")
    }

    @Test
    fun logoutRevokesAndReturnsToLogin() {
        merchantHome()
        tap("Pengaturan")
        // Logging out revokes the session on the server before the app returns to the login
        // screen.
        tap("Keluar")
        see("Keluar dan sesi dicabut")
        see("Masuk ke akun merchant")
    }
}
