package com.dallefen.vaillant;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int almost_black = 2131034139;
        public static int blueAlert = 2131034146;
        public static int colorAccent = 2131034161;
        public static int colorPrimary = 2131034162;
        public static int colorPrimaryDark = 2131034163;
        public static int gray = 2131034221;
        public static int material_drawer_selected = 2131034666;
        public static int material_drawer_selected_text = 2131034667;
        public static int red = 2131034890;
        public static int white = 2131034905;
        public static int zxing_custom_possible_result_points = 2131034906;
        public static int zxing_custom_result_view = 2131034907;
        public static int zxing_custom_viewfinder_laser = 2131034908;
        public static int zxing_custom_viewfinder_mask = 2131034909;
        public static int zxing_possible_result_points = 2131034910;
        public static int zxing_result_view = 2131034911;
        public static int zxing_status_text = 2131034912;
        public static int zxing_transparent = 2131034913;
        public static int zxing_viewfinder_laser = 2131034914;
        public static int zxing_viewfinder_mask = 2131034915;
    }

    public static final class drawable {
        private drawable() {}

        public static int button = 2131165313;
        public static int close = 2131165314;
        public static int dialog_background = 2131165339;
        public static int flash = 2131165340;
        public static int flash2 = 2131165341;
        public static int ic_launcher_round = 2131165354;
        public static int ic_launcher_round_new = 2131165355;
        public static int ic_launcher_round_old = 2131165356;
        public static int ic_launcher_round_old2 = 2131165357;
        public static int icon_ayuda = 2131165366;
        public static int icon_certificaciones = 2131165367;
        public static int icon_contacto = 2131165368;
        public static int icon_destacados = 2131165369;
        public static int icon_download = 2131165370;
        public static int icon_financiacion = 2131165371;
        public static int icon_finanzas = 2131165372;
        public static int icon_incentivos = 2131165373;
        public static int icon_instalaciones = 2131165374;
        public static int icon_legal = 2131165375;
        public static int icon_new = 2131165376;
        public static int icon_notificaciones = 2131165377;
        public static int icon_oportunidades = 2131165378;
        public static int icon_options = 2131165379;
        public static int icon_perfil = 2131165380;
        public static int icon_presupuestos = 2131165381;
        public static int icon_puntos = 2131165382;
        public static int icon_salir = 2131165383;
        public static int icon_school = 2131165384;
        public static int icon_services = 2131165385;
        public static int icon_tarjeta = 2131165386;
        public static int icon_usuarios = 2131165387;
        public static int inputbox = 2131165389;
        public static int loginbox = 2131165390;
        public static int vp_logo = 2131165466;
    }

    public static final class id {
        private id() {}

        public static int availableVersion = 2131230803;
        public static int bottomNavigationView = 2131230810;
        public static int content_fragment = 2131230835;
        public static int content_main = 2131230836;
        public static int currentVersion = 2131230842;
        public static int customDrawerRecyclerView = 2131230844;
        public static int dialogMessage = 2131230859;
        public static int dialogTitle = 2131230860;
        public static int drawer_layout = 2131230874;
        public static int email_edittext = 2131230883;
        public static int etPasswordLayout = 2131230890;
        public static int general_progress = 2131230910;
        public static int icon = 2131230924;
        public static int login_button = 2131230951;
        public static int nav_finantials = 2131231011;
        public static int nav_installations = 2131231012;
        public static int nav_more = 2131231013;
        public static int nav_opportunities = 2131231014;
        public static int nav_placeholder = 2131231015;
        public static int password_edittext = 2131231054;
        public static int password_reset_link = 2131231055;
        public static int progressBar_main = 2131231066;
        public static int puntos = 2131231069;
        public static int puntos_header = 2131231070;
        public static int switch_flashlight = 2131231137;
        public static int title = 2131231171;
        public static int totalpuntos = 2131231177;
        public static int updateButton = 2131231194;
        public static int versionContainer = 2131231196;
        public static int versionTextView = 2131231197;
        public static int version_textview = 2131231198;
        public static int webViewHome = 2131231207;
        public static int zxing_barcode_scanner = 2131231215;
        public static int zxing_barcode_surface = 2131231216;
        public static int zxing_status_view = 2131231225;
        public static int zxing_viewfinder_view = 2131231226;
    }

    public static final class layout {
        private layout() {}

        public static int activity_custom_scanner = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int alert_dialog = 2131427359;
        public static int custom_barcode_scanner = 2131427360;
        public static int drawer_menu_item = 2131427377;
        public static int drawer_menu_version = 2131427378;
        public static int fragment_home = 2131427379;
        public static int fragment_main = 2131427380;
        public static int menu_header = 2131427402;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_navigation_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820572;
        public static int default_web_client_id = 2131820610;
        public static int firebase_database_url = 2131820618;
        public static int gcm_defaultSenderId = 2131820619;
        public static int google_api_key = 2131820620;
        public static int google_app_id = 2131820621;
        public static int google_crash_reporting_api_key = 2131820622;
        public static int project_id = 2131820740;
        public static int salir_no = 2131820741;
        public static int salir_si = 2131820742;
        public static int salir_titulo = 2131820743;
        public static int seguro_salir = 2131820748;
        public static int tray__authority = 2131820752;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131886091;
        public static int BottomNavTextAppearanceActive = 2131886368;
        public static int BottomNavTextAppearanceInactive = 2131886369;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017153;
    }

}
