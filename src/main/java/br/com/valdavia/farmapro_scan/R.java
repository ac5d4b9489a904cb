package br.com.valdavia.farmapro_scan;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int cinza = 2131034160;
        public static int colorAbas = 2131034161;
        public static int colorAccent = 2131034162;
        public static int colorAccent20 = 2131034163;
        public static int colorAzul = 2131034164;
        public static int colorAzulClaro = 2131034165;
        public static int colorAzulEscuro = 2131034166;
        public static int colorBackgroundDark = 2131034167;
        public static int colorBege = 2131034168;
        public static int colorCinza = 2131034169;
        public static int colorCinzaEscuro = 2131034170;
        public static int colorError = 2131034171;
        public static int colorErrorDark = 2131034172;
        public static int colorMarrom = 2131034173;
        public static int colorPreto = 2131034174;
        public static int colorPrimary = 2131034175;
        public static int colorPrimaryDark = 2131034176;
        public static int colorRoxo = 2131034177;
        public static int colorVerde = 2131034178;
        public static int colorVermelho = 2131034179;
        public static int white = 2131034917;

        private color() {}
    }

    public static final class drawable {
        public static int atencao = 2131165304;
        public static int baseline_arrow_back_24 = 2131165307;
        public static int baseline_camera_24 = 2131165308;
        public static int baseline_qr_code_scanner_24 = 2131165309;
        public static int baseline_rotate_right_24 = 2131165310;
        public static int bg_farmapro = 2131165311;
        public static int fwi_logo_branco = 2131165344;
        public static int fwi_logo_color = 2131165345;
        public static int ic_launcher_background = 2131165360;
        public static int ic_launcher_foreground = 2131165361;
        public static int icon_document = 2131165372;
        public static int logo_dark = 2131165374;
        public static int logo_light = 2131165375;
        public static int save = 2131165448;
        public static int search = 2131165449;
        public static int settings = 2131165450;

        private drawable() {}
    }

    public static final class id {
        public static int btnCancelarConfiguracao = 2131230826;
        public static int btnQrCodeConfiguracao = 2131230827;
        public static int btnQrCodePrincipal = 2131230828;
        public static int btnRotation = 2131230829;
        public static int btnSalvar = 2131230830;
        public static int btnSalvarConfiguracao = 2131230831;
        public static int btnTirarFoto = 2131230832;
        public static int btnVoltar = 2131230833;
        public static int cameraPreview = 2131230837;
        public static int cardEditarFilial = 2131230839;
        public static int cardView = 2131230840;
        public static int cropImageView = 2131230873;
        public static int editCaminhoConfiguracao = 2131230914;
        public static int editServidorConfiguracao = 2131230915;
        public static int imagePreview = 2131230976;
        public static int imageView = 2131230977;
        public static int imageView2 = 2131230978;
        public static int imageView3 = 2131230979;
        public static int imageView4 = 2131230980;
        public static int main = 2131231003;
        public static int progressBar = 2131231119;
        public static int surfaceView = 2131231197;
        public static int textView12 = 2131231219;
        public static int textView13 = 2131231220;
        public static int textView2 = 2131231221;

        private id() {}
    }

    public static final class layout {
        public static int activity_camera_preview = 2131427356;
        public static int activity_configuracoes = 2131427357;
        public static int activity_inicial = 2131427358;
        public static int activity_principal = 2131427359;
        public static int activity_scanner = 2131427360;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static int Background = 2131820555;
        public static int Base_Theme_FarmaProScan = 2131820634;
        public static int LogoPrincipal = 2131820836;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
