def log = new File(basedir, 'build.log').text
assert log.contains('Failed to run entity code generator')
assert log.contains("Unknown type 'com.google.common.base.Joiner' of property 'lines' in entity 'com.acme.shop.Address'")
assert !new File(basedir, 'src/main/java/com/acme/shop/Address.java').exists()
