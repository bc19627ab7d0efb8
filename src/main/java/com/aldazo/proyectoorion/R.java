package com.aldazo.proyectoorion;

/** Identificadores de recursos de la app: layouts, estilos, ids, drawables, cadenas, xml, colores y mipmaps. */
public final class R {
    private R() {
    }

    public static final class layout {
        public static int custom_barcode_scanner = 0x7f0b001c;
        public static int custom_capture = 0x7f0b001d;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_Orion = 0x7f0f0116;
        public static int Theme_Orion_Splash = 0x7f0f0117;

        private style() {
        }
    }

    public static final class id {
        public static int zxing_barcode_scanner = 0x7f0800d2;
        public static int zxing_barcode_surface = 0x7f0800d3;
        public static int zxing_status_view = 0x7f0800dc;
        public static int zxing_viewfinder_view = 0x7f0800dd;

        private id() {
        }
    }

    public static final class drawable {
        public static int splash_background = 0x7f070073;
        public static int splash_icon = 0x7f070074;
        public static int ic_provider_openai = 0x7f070063;
        public static int ic_provider_claude = 0x7f07005f;
        public static int ic_provider_gemini = 0x7f070061;
        public static int ic_provider_deepseek = 0x7f070060;
        public static int ic_provider_kimi = 0x7f070062;
        public static int ic_provider_qwen = 0x7f070064;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;

        private xml() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050035;
        public static int splash_background = 0x7f050052;
        public static int zxing_custom_result_points = 0x7f05005e;
        public static int zxing_custom_viewfinder_laser = 0x7f050060;
        public static int zxing_custom_viewfinder_mask = 0x7f050061;
        public static int zxing_transparent_background = 0x7f050066;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }
}
